package db;

public class UserCheckPointDao {
}
