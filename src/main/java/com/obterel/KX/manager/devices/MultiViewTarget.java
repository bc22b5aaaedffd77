/*
 * One target redundancy group: the targets in priority order (first is preferred) with their
 * names, and the receivers the group serves. A bound target carries its transmitter's id, so
 * indexOfTx finds a transmitter among the target ids. A bean for TargetRedundancy's JSON.
 */
package com.obterel.KX.manager.devices;

public class MultiViewTarget {
	private String id;
	private String name;
	private String description;
	private String[] targetIds = new String[0];
	private String[] targetNames;
	private String[] rxIds = new String[0];
	private String[] rxNames;

	public MultiViewTarget() {
	}

	public MultiViewTarget(String id, String name, String description, String[] targetIds, String[] targetNames,
			String[] rxIds, String[] rxNames) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.targetIds = targetIds;
		this.targetNames = targetNames;
		this.rxIds = rxIds;
		this.rxNames = rxNames;
	}

	/** Position of txId among the target ids at or after from, or -1. */
	public int indexOfTx(int from, String txId) {
		for (int i = from; targetIds != null && i < targetIds.length; i++)
			if (txId != null && txId.equals(targetIds[i]))
				return i;
		return -1;
	}

	public boolean containsTx(String txId) {
		return indexOfTx(0, txId) >= 0;
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String[] getTargetIds() { return targetIds; }
	public void setTargetIds(String[] targetIds) { this.targetIds = targetIds; }
	public String[] getTargetNames() { return targetNames; }
	public void setTargetNames(String[] targetNames) { this.targetNames = targetNames; }
	public String[] getRxIds() { return rxIds; }
	public void setRxIds(String[] rxIds) { this.rxIds = rxIds; }
	public String[] getRxNames() { return rxNames; }
	public void setRxNames(String[] rxNames) { this.rxNames = rxNames; }
}
