/*
 * Perm of one user or group per target id, and per target-group id.
 */
package com.obterel.KX.manager.security;

import com.obterel.KX.manager.devices.DeviceTarget;

import java.util.HashMap;
import java.util.Map;

public class TargetPermData extends PermPairs {
	private Map<String, RowColumn> targetGroupPerms = new HashMap<String, RowColumn>();

	public TargetPermData() {
	}

	public TargetPermData(TargetPermData other) {
		super(other);
		if (other != null)
			targetGroupPerms.putAll(other.targetGroupPerms);
	}

	public Map<String, RowColumn> getTargetPerms() {
		return getPermPairs();
	}

	public Map<String, RowColumn> getTargetGroupPerms() {
		return targetGroupPerms;
	}

	public void setTargetGroupPerms(Map<String, RowColumn> perms) {
		targetGroupPerms = perms == null ? new HashMap<String, RowColumn>() : perms;
	}

	public Perm getPerm(String targetId) {
		return (Perm) get(targetId);
	}

	public void setPerm(String targetId, Perm perm) {
		put(targetId, perm);
	}

	public Perm getGroupPerm(String targetGroupId) {
		return (Perm) targetGroupPerms.get(targetGroupId);
	}

	public void setGroupPerm(String targetGroupId, Perm perm) {
		RowColumn.put(targetGroupPerms, targetGroupId, perm);
	}

	/** Gives a registered target that has no entry yet the target's own permission. */
	public void addTarget(DeviceTarget target) {
		if (get(target.getId()) == null)
			put(target.getId(), new Perm(target.getPerm()));
	}

	public void merge(TargetPermData[] parts) {
		for (TargetPermData p : parts)
			if (p != null) {
				mergeFrom(p);
				RowColumn.mergeInto(targetGroupPerms, p.targetGroupPerms);
			}
	}

	public void overlay(TargetPermData part) {
		if (part == null)
			return;
		overlayWith(part);
		targetGroupPerms.putAll(part.targetGroupPerms);
	}

	public void combine(TargetPermData a, TargetPermData b) {
		combineOf(a, b);
		targetGroupPerms.clear();
		if (a != null)
			RowColumn.mergeInto(targetGroupPerms, a.targetGroupPerms);
		if (b != null)
			RowColumn.mergeInto(targetGroupPerms, b.targetGroupPerms);
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && ((TargetPermData) o).targetGroupPerms.equals(targetGroupPerms);
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + targetGroupPerms.hashCode();
	}
}
