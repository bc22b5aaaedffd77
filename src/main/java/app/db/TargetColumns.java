package app.db;

public class TargetColumns {
}
