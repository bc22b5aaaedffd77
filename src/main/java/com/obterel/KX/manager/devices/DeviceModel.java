/*
 * What a device model can do: its name, the feature word (upper nibble: video types, see
 * TransmitterDevice.getValidVideoTypes), capability flags and the number of net-link ports,
 * link-status ports and power supplies it reports. TypeCodes maps type codes to models.
 */
package com.obterel.KX.manager.devices;

public class DeviceModel {
	public static final int CLIENT = 0x01;
	public static final int CLIENT_PROXY = 0x02;
	public static final int CN = 0x04;
	public static final int LINK_CN_EXCLUDED = 0x08;
	public static final int LINK_CAPABLE = 0x10;
	public static final int STATUS_MODE = 0x20;
	public static final int DUAL_MONITOR = 0x40;
	public static final int MULTI_RECEIVER = 0x80;
	public static final int BIT = 0x100;

	private final String modelName;
	private final int features;
	private final int flags;
	private final int netLinkPortCount;
	private final int linkStatusPortCount;
	private final int powerSupplyCount;

	public DeviceModel(String modelName, int features, int flags, int netLinkPortCount, int linkStatusPortCount,
			int powerSupplyCount) {
		this.modelName = modelName;
		this.features = features;
		this.flags = flags;
		this.netLinkPortCount = netLinkPortCount;
		this.linkStatusPortCount = linkStatusPortCount;
		this.powerSupplyCount = powerSupplyCount;
	}

	public String getModelName() {
		return modelName;
	}

	public int getFeatures() {
		return features;
	}

	private boolean has(int flag) {
		return (flags & flag) != 0;
	}

	public boolean isClientModel() {
		return has(CLIENT);
	}

	public boolean isClient() {
		return has(CLIENT);
	}

	public boolean supportsClientProxy() {
		return has(CLIENT_PROXY);
	}

	public boolean supportsCn() {
		return has(CN);
	}

	public boolean isLinkCNExcluded() {
		return has(LINK_CN_EXCLUDED);
	}

	public boolean isLinkCapable() {
		return has(LINK_CAPABLE);
	}

	public boolean supportsStatusMode() {
		return has(STATUS_MODE);
	}

	public boolean isDualMonitor() {
		return has(DUAL_MONITOR);
	}

	public boolean isMultiReceiver() {
		return has(MULTI_RECEIVER);
	}

	public boolean isBiT() {
		return has(BIT);
	}

	public int getNetLinkPortCount() {
		return netLinkPortCount;
	}

	public int getLinkStatusPortCount() {
		return linkStatusPortCount;
	}

	public int getPowerSupplyCount() {
		return powerSupplyCount;
	}
}
