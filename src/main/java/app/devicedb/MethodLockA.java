package app.devicedb;

public class MethodLockA {
}
