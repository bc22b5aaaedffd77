package database;

public class UserVmcnPermissionTable {
}
