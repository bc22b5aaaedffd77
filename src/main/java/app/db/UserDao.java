package app.db;

public class UserDao {
}
