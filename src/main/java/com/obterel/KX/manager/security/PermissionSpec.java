/*
 * The permissions that users and user groups hold on one object (a target, receiver, preset or
 * VMCN entry): one map from user id and one from user-group id to the level cell.
 */
package com.obterel.KX.manager.security;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class PermissionSpec {
	private Map<String, RowColumn> userPerms = new HashMap<String, RowColumn>();
	private Map<String, RowColumn> ugroupPerms = new HashMap<String, RowColumn>();
	// A half that a request sends, even empty, replaces the stored one; a half it leaves out stays.
	private boolean userPermsSent, ugroupPermsSent;

	public PermissionSpec() {
	}

	public PermissionSpec(PermissionSpec other) {
		if (other != null) {
			userPerms.putAll(other.userPerms);
			ugroupPerms.putAll(other.ugroupPerms);
			userPermsSent = other.userPermsSent;
			ugroupPermsSent = other.ugroupPermsSent;
		}
	}

	@JsonProperty("users")
	public Map<String, RowColumn> getUserPermPairs() {
		return userPerms;
	}

	@JsonProperty("users")
	public void setUserPermPairs(Map<String, RowColumn> perms) {
		userPerms = perms == null ? new HashMap<String, RowColumn>() : perms;
		userPermsSent = perms != null;
	}

	@JsonProperty("ugroups")
	public Map<String, RowColumn> getUgroupPermPairs() {
		return ugroupPerms;
	}

	@JsonProperty("ugroups")
	public void setUgroupPermPairs(Map<String, RowColumn> perms) {
		ugroupPerms = perms == null ? new HashMap<String, RowColumn>() : perms;
		ugroupPermsSent = perms != null;
	}

	/** The user map, or null when no user has an entry and none was sent. */
	@JsonIgnore
	public Map<String, RowColumn> getUserPermissions() {
		return userPerms.isEmpty() && !userPermsSent ? null : userPerms;
	}

	/** The user-group map, or null when no group has an entry and none was sent. */
	@JsonIgnore
	public Map<String, RowColumn> getUgroupPermissions() {
		return ugroupPerms.isEmpty() && !ugroupPermsSent ? null : ugroupPerms;
	}

	public Map<String, RowColumn> hasUserPerms() {
		return getUserPermissions();
	}

	public Map<String, RowColumn> hasUgroupPerms() {
		return getUgroupPermissions();
	}

	/** True when neither half has an entry or was sent. */
	@JsonIgnore
	public boolean isNull() {
		return getUserPermissions() == null && getUgroupPermissions() == null;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass())
			return false;
		PermissionSpec other = (PermissionSpec) o;
		return userPerms.equals(other.userPerms) && ugroupPerms.equals(other.ugroupPerms);
	}

	@Override
	public int hashCode() {
		return userPerms.hashCode() * 31 + ugroupPerms.hashCode();
	}
}
