/*
 * One link between a user (or a target) and its group, as the in-memory store keeps it.
 */
package app.devicedb;

public class MethodLockA {
	public final String userId;
	public final String groupId;

	public MethodLockA(ManagerDataStore store, String userId, String groupId) {
		this.userId = userId;
		this.groupId = groupId;
	}
}
