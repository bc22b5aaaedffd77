/*
 * A manager account: id, name, password credential (a PasswordHasher hash), role, description,
 * RFID card id, authentication type, disabled flag and status bits. Status bit 0 marks an account
 * locked after too many failed logins. The ids of the sessions logged in as the user are kept
 * while they live.
 */
package app.user;

import account.UserRole;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class User {
	public static final int STATUS_LOCKED = 1;

	private String id;
	private String name;
	private String description;
	private String password;
	private String rfId;
	private int role;
	private int authType;
	private boolean disabled;
	private int status;
	private final Set<String> sessionIds = ConcurrentHashMap.newKeySet();

	public User() {
	}

	public User(String name, String password, String description, int role) {
		this(null, name, description, password, null, role, 0, false);
	}

	public User(String id, String name, String description, String password, String rfId, int role, int authType,
			boolean disabled) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.password = password;
		this.rfId = rfId;
		this.role = role;
		this.authType = authType;
		this.disabled = disabled;
	}

	/** A copy without sessions, for keeping the state before a change. */
	public User(User other) {
		this(other.id, other.name, other.description, other.password, other.rfId, other.role, other.authType,
				other.disabled);
		status = other.status;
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

	@JsonIgnore
	public String getPassword() {
		return password;
	}

	@JsonProperty
	public void setPassword(String password) {
		this.password = password;
	}

	public String getRfId() {
		return rfId;
	}

	public void setRfId(String rfId) {
		this.rfId = rfId;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public int getAuthType() {
		return authType;
	}

	public void setAuthType(int authType) {
		this.authType = authType;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@JsonIgnore
	public boolean isAdmin() {
		return UserRole.isAdminRole(role);
	}

	public boolean isLocked() {
		return (status & STATUS_LOCKED) != 0;
	}

	public void addSessionId(String sessionId) {
		sessionIds.add(sessionId);
	}

	public void removeSessionId(String sessionId) {
		sessionIds.remove(sessionId);
	}

	@JsonIgnore
	public String[] getSessionIds() {
		return sessionIds.toArray(new String[0]);
	}
}
