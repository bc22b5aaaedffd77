package db;

public class ParserListener {
}
