/*
 * A user group: id, name, description and the ids of its member users.
 */
package app.user;

public class UserGroup {
	private String id;
	private String name;
	private String description;
	private String[] members = new String[0];

	public UserGroup() {
	}

	public UserGroup(String id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String[] getMembers() {
		return members;
	}

	public void setMembers(String[] members) {
		this.members = members == null ? new String[0] : members;
	}

	public boolean hasMember(String userId) {
		for (String m : members)
			if (m.equals(userId))
				return true;
		return false;
	}
}
