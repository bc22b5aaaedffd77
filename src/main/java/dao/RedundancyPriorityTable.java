package dao;

public class RedundancyPriorityTable {
}
