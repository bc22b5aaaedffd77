package app.db;

public class BackupWriter {
}
