/*
 * Upgrade-progress event for one device, always built with event type 277 and the device id as
 * subject. It keeps the result of snapshot() taken at construction, from either the device's own
 * upgrade status or one passed in, and serializes that under "upgrade_progress".
 */
package app.event;

import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.UpgradeStatus;

import java.util.Map;

public class UpgradeEvent extends BaseEvent {
	private DeviceBase2 device;
	private UpgradeStatus status;

	public UpgradeEvent(DeviceBase2 device) {
		super(277, device.getId());
		this.device = device;
		this.status = device.getUpgradeStatus().snapshot();
	}

	public UpgradeEvent(DeviceBase2 device, UpgradeStatus upgradeStatus) {
		super(277, device.getId());
		this.device = device;
		this.status = upgradeStatus.snapshot();
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();
		map.put("upgrade_progress", this.status);
		return map;
	}

	public UpgradeStatus getStatus() {
		return this.status;
	}
}
