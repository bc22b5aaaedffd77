package db;

public class LogBasicTable {
}
