/*
 * All permissions of one user or user group: on targets and target groups, receivers, the
 * manager, presets and VMCN entries. PermissionManager caches one per user and group, and one
 * computed (effective) per user whose valid flag marks it stale.
 */
package com.obterel.KX.manager.security;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class PermissionData {
	private TargetPermData targetPermData;
	private RxPermData rxPermData;
	private ManagerPermData managerPermData;
	private PresetPermData presetPermData;
	private VmcnPermData vmcnPermData;
	private boolean valid = true;

	public PermissionData() {
		this(new TargetPermData(), new RxPermData(), null, new PresetPermData(), new VmcnPermData());
	}

	public PermissionData(TargetPermData target, RxPermData rx, ManagerPermData manager, PresetPermData preset,
			VmcnPermData vmcn) {
		targetPermData = target;
		rxPermData = rx;
		managerPermData = manager;
		presetPermData = preset;
		vmcnPermData = vmcn;
	}

	public TargetPermData getTargetPermData() {
		return targetPermData;
	}

	public void setTargetPermData(TargetPermData data) {
		targetPermData = data;
	}

	public RxPermData getRxPermData() {
		return rxPermData;
	}

	public void setRxPermData(RxPermData data) {
		rxPermData = data;
	}

	public ManagerPermData getManagerPermData() {
		return managerPermData;
	}

	public void setManagerPermData(ManagerPermData data) {
		managerPermData = data;
	}

	public PresetPermData getPresetPermData() {
		return presetPermData;
	}

	public void setPresetPermData(PresetPermData data) {
		presetPermData = data;
	}

	@JsonProperty("vmcnPermData")
	public VmcnPermData getVMCNPermData() {
		return vmcnPermData;
	}

	@JsonProperty("vmcnPermData")
	public void setVMCNPermData(VmcnPermData data) {
		vmcnPermData = data;
	}

	@JsonIgnore
	public boolean isValid() {
		return valid;
	}

	@JsonIgnore
	public void setValid(boolean valid) {
		this.valid = valid;
	}

	/** Takes over every part of the other data (not its valid flag). */
	public void copyFrom(PermissionData other) {
		targetPermData = other.targetPermData;
		rxPermData = other.rxPermData;
		managerPermData = other.managerPermData;
		presetPermData = other.presetPermData;
		vmcnPermData = other.vmcnPermData;
	}

	private TargetPermData targets() {
		if (targetPermData == null)
			targetPermData = new TargetPermData();
		return targetPermData;
	}

	public Perm getPerm(String targetId) {
		return targetPermData == null ? null : targetPermData.getPerm(targetId);
	}

	/** Sets the level on a target; null removes the entry. */
	public void setPerm(String targetId, Perm perm) {
		targets().setPerm(targetId, perm);
	}

	public Perm getEntryPerm(String targetGroupId) {
		return targetPermData == null ? null : targetPermData.getGroupPerm(targetGroupId);
	}

	/** Sets the level on a target group; null removes the entry. */
	public void setEntryPerm(String targetGroupId, Perm perm) {
		targets().setGroupPerm(targetGroupId, perm);
	}

	public void setVmcnPerm(String vmcnId, Perm perm) {
		if (vmcnPermData == null)
			vmcnPermData = new VmcnPermData();
		vmcnPermData.put(vmcnId, perm);
	}

	public void setActionLevel(String presetId, ActionLevel level) {
		if (presetPermData == null)
			presetPermData = new PresetPermData();
		presetPermData.put(presetId, level);
	}
}
