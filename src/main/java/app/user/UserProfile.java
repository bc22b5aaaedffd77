/*
 * What a new account is made from besides its name: clear-text password, description, role, RFID
 * card id, authentication type, disabled flag and the groups to join.
 */
package app.user;

public class UserProfile {
	public String password;
	public String description;
	public int role;
	public String rfId;
	public int authType;
	public boolean disabled;
	public String[] groupIds;

	public User toUser(String name) {
		return new User(null, name, description, password, rfId, role, authType, disabled);
	}
}
