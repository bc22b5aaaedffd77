package devicedb;

public class SystemEventObserver {
}
