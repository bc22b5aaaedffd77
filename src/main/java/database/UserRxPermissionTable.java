package database;

public class UserRxPermissionTable {
}
