/*
 * Timer task that re-runs the license refresh once, which reschedules itself if the hardware still
 * does not match.
 */
package com.obterel.KX.manager.main;

import java.util.TimerTask;

class LicenseCheckTask extends TimerTask {

    LicenseCheckTask(LicenseManager licensemanager) {
        manager = licensemanager;
    }

    @Override
    public void run() {
        manager.refreshLicense();
    }

    final LicenseManager manager;
}
