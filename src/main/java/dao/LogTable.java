package dao;

public class LogTable {
}
