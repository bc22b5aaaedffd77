/*
 * The licence as the platform sees it: ServerMain starts and stops the check, reads its status and
 * asks whether the licence is ready; LicenseManager is the implementation.
 */
package com.obterel.KX.manager.main;

public interface LicenseSource {

	void onLicenseChanged();

	boolean isVerified();

	int getCheckResult();

	String getLicenseInfo();

	void checkLicense();

	int refreshLicense();

	void start();

	void stop();

	/** 0 when the licence is verified, otherwise the code of the last failed check. */
	int getStatus();

	boolean isReady();
}
