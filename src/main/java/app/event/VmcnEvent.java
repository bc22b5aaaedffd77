/*
 * Event wrapping a device configuration, keyed by its id; the configuration is both its entity and
 * the "VMCN" map entry.
 */
package app.event;

import app.vm.DeviceConfig;

import java.util.Map;

public class VmcnEvent extends BaseEvent implements EntityHolder {
	private DeviceConfig vmcn;

	public VmcnEvent(int eventType, DeviceConfig vmcn) {
		super(eventType, vmcn.getId());
		this.vmcn = vmcn;
	}

	@Override
	public DeviceConfig getEntity() {
		return this.vmcn;
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();
		// Always true after construction, since the constructor dereferences vmcn.
		if (this.vmcn != null) {
			map.put("VMCN", this.vmcn);
		}
		return map;
	}
}
