package app.db;

public class RedundancyBasicTable {
}
