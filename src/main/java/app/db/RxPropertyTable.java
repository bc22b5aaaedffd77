package app.db;

public class RxPropertyTable {
}
