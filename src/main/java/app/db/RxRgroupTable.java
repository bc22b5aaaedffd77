package app.db;

public class RxRgroupTable {
}
