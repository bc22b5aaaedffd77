package database;

public class StatsBase {
}
