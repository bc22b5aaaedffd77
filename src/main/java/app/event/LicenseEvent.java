/*
 * Raised by the LicenseManager once a licence is verified; carries the licence info text
 * (serial;application;maxNodes;nodeNumber) that ManagerSettings copies into the global settings.
 */
package app.event;

import java.util.Map;

public class LicenseEvent extends BaseEvent {
	private final String licenseInfo;

	public LicenseEvent(String licenseInfo) {
		super(4103, "1");
		this.licenseInfo = licenseInfo;
	}

	public String getLicenseInfo() {
		return licenseInfo;
	}

	@Override
	public String getMessage() {
		return null;
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();
		map.put("licenseInfo", licenseInfo);
		return map;
	}
}
