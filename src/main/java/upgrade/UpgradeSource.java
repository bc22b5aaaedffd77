/*
 * Where a device upgrade takes its firmware from: the source picks the file that fits the device,
 * or null when it holds none.
 */
package upgrade;

import com.obterel.KX.manager.devices.DeviceBase2;

public interface UpgradeSource {
	UpgradeFile findFileFor(DeviceBase2 device);
}
