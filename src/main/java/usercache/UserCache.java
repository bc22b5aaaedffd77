/*
 * Failed logins per user name, kept until a login succeeds (remove). SecurityConfig locks an
 * account once its count reaches the limit. The anonymous login user named in the global settings
 * logs in with one-time passwords and is not counted.
 */
package usercache;

import app.daemon.GlobalSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserCache {
	private final Map<String, UserCacheEntry> entries = new ConcurrentHashMap<String, UserCacheEntry>();
	private volatile String anonymousUserId;

	/** Takes the anonymous user from the settings; true when the settings name one. */
	public boolean register(GlobalSettings settings) {
		anonymousUserId = settings == null ? null : settings.getAnonymousUserId();
		return anonymousUserId != null && !anonymousUserId.isEmpty();
	}

	/** Counts one more failed login of the user and returns the count (0 for the anonymous user). */
	public int addFailure(String userId, String userName) {
		if (userId != null && userId.equals(anonymousUserId))
			return 0;
		UserCacheEntry entry = entries.get(userName);
		if (entry == null) {
			entries.putIfAbsent(userName, new UserCacheEntry(userName));
			entry = entries.get(userName);
		}
		return entry.addFailure();
	}

	public UserCacheEntry get(String userName) {
		return entries.get(userName);
	}

	public boolean contains(String userName) {
		return entries.containsKey(userName);
	}

	public void remove(String userName) {
		entries.remove(userName);
	}

	public HashMap<String, UserCacheEntry> getAll() {
		return new HashMap<String, UserCacheEntry>(entries);
	}
}
