/*
 * Failed-login record of one user name: how many logins failed in a row and when the last one did.
 */
package usercache;

public class UserCacheEntry {
	private final String userName;
	private int failures;
	private long lastFailure;

	public UserCacheEntry(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public int getFailures() {
		return failures;
	}

	public long getLastFailure() {
		return lastFailure;
	}

	synchronized int addFailure() {
		lastFailure = System.currentTimeMillis();
		return ++failures;
	}
}
