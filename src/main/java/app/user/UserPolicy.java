/*
 * Account state of a user as the security rules see it: role, disabled and locked flags, and the
 * time of the last password change (0 when unknown).
 */
package app.user;

public class UserPolicy {
	public String userId;
	public int role;
	public boolean disabled;
	public boolean locked;
	public long lastPasswordChange;

	public UserPolicy() {
	}

	public UserPolicy(User user, long lastPasswordChange) {
		userId = user.getId();
		role = user.getRole();
		disabled = user.isDisabled();
		locked = user.isLocked();
		this.lastPasswordChange = lastPasswordChange;
	}
}
