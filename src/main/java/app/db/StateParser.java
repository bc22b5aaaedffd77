package app.db;

public class StateParser {
}
