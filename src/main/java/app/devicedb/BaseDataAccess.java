package app.devicedb;

public class BaseDataAccess {
}
