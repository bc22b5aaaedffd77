package app.db;

public class TargetSettingsColumns {
}
