/*
 * User roles as stored in the user row: 0 administrator, 1 user, 2 power user. An administrator
 * is never restricted by permissions; a power user also gets preset levels; a user reaches presets
 * only through its receivers.
 */
package account;

public class UserRole {
	public static final int ADMINISTRATOR = 0;
	public static final int USER = 1;
	public static final int POWER_USER = 2;
	private static final String[] NAMES = { "Administrator", "User", "Power User" };

	public static boolean isAdminRole(int role) {
		return role == ADMINISTRATOR;
	}

	public static String getRoleName(int role) {
		return role >= 0 && role < NAMES.length ? NAMES[role] : "Unknown";
	}

	/** The role with the given name (case ignored), or -1. */
	public static int fromName(String name) {
		for (int i = 0; i < NAMES.length; i++)
			if (NAMES[i].equalsIgnoreCase(name))
				return i;
		return -1;
	}
}
