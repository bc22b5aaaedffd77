package database;

public class UserPresetPermissionTable {
}
