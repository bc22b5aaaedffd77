/*
 * Visitor that upgrades one device from the stored upgrade info, passing the force flag and mode
 * through, and returns the device's own result code.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.main.ResultCode;

import upgrade.UpgradeSource;

class UpgradeCallback implements DeviceVisitor {
	final int mode;
	final boolean forceUpgrade;
	final UpgradeSource upgradeInfo;
	final DeviceManager owner;

	UpgradeCallback(DeviceManager owner, UpgradeSource upgradeInfo,
			boolean forceUpgrade, int mode) {
		this.owner = owner;
		this.upgradeInfo = upgradeInfo;
		this.forceUpgrade = forceUpgrade;
		this.mode = mode;
	}

	@Override
	public ResultCode visit(DeviceBase2 device) {
		try {
			DeviceManager.logger.debug("Start upgrading {} {}", device
					.getActiveIPAddr().getHostAddress(), device.getId());
			// Each upgrade waits 200 ms after logging; if the wait is interrupted, the error is
			// printed, the thread's interrupt status is restored and the upgrade is still attempted.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		return device.upgradeFromSource(this.upgradeInfo, this.forceUpgrade, this.mode);
	}
}
