package database;

public class GroupVmcnPermissionTable {
}
