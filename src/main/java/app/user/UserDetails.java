/*
 * A user with the parts that UserManager.getUser adds on request: group ids, settings and stored
 * permissions. Parts not asked for stay null.
 */
package app.user;

import com.obterel.KX.manager.security.PermissionData;

public class UserDetails {
	public static final int GROUPS = 1;
	public static final int SETTINGS = 2;
	public static final int PERMISSIONS = 4;

	public User user;
	public String[] groupIds;
	public UserSettings settings;
	public PermissionData permissions;

	public UserDetails() {
	}

	public UserDetails(User user) {
		this.user = user;
	}
}
