/*
 * Models a transmitter in the device manager: it holds the transmitter's settings, exposes them by
 * name through the static PropertyMapper tables, and talks to the device through `peer`.
 * compareConfig and isSameConfig compare two instances field by field to build a change mask.
 * Client models also carry a TxClientConfig, read and written through the CP_ accessors;
 * setClientSettings encodes those values and sends them as message 1290. Incoming frames arrive
 * through handleFrameChunk and build up in pendingFrame until the chunk with the last-chunk bit
 * arrives, and any 1290 or 1298 send throws away a partial frame. validVideoTypes, connStatus,
 * streamStates, biTReceiver and associatedTargets are all created on first use.
 */
package com.obterel.KX.manager.devices;

import bit.BiTReceiver;
import client.ClientProxy;
import app.manager.facade.QueryParams;
import util.StringUtil;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.messages.commands.DataChunkSendCmd;
import com.obterel.KX.manager.messages.commands.OpenSessionCommand;
import com.obterel.KX.manager.messages.commands.PacketSendCmd;
import com.obterel.KX.manager.messages.commands.ScreenInfoCommand;
import com.obterel.KX.manager.messages.commands.SendBytes;
import com.obterel.KX.manager.messages.commands.SetTargetRegionCommand;
import com.obterel.KX.manager.session.ConnectedSourcesByTX;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonView;

public class TransmitterDevice extends DeviceBase2
{
	private int edid;							// EDID ID
	private boolean videoMCastEn;				// Enable/Disable video multicast
	private String videoMCastIP;				// Video multicast IP
	private boolean audioMCastEn;				// Enable/Disable audio multicast
	private String audioMCastIP;				// Audio multicast IP
	private int bgRefresh;						// Background refresh
	private int bandwidthLimit;					// Bandwidth limit
	private int colorDepth;						// Color depth
	private int sampleRate;						// Sample rate
	private int videoQty;						// Video quantity
	private boolean exclusiveEn;				// Enable/Disable exclusive control
	private boolean occupyEn;					// Enable/Disable occupy control
	private boolean shareEn;					// Enable/Disable share control
	private boolean viewOnlyEn;					// Enable/Disable view only control
	private int osLanguage = 0;					// OS language
	private int portOS = 0;						// Port OS
	private int videoType = 0;					// Video type
	private int occupyTimeout;					// Occupy timeout
	private int resolution;						// Resolution
	private int msCursorMode;					// Cursor mode
	private int peripheralPortSelect;			// Peripheral port select
	private int occupyPriority;					// Occupy priority
	private int relayBypassEn;					// Relay bypass enable
	private int doSelect;						// DO select
	private int ncnoSelect;						// NC/NO select
	private int rfIdOption = 2;					// RFID login option (stored, default 2)
	/**
	 * Starts at -1 and keeps that value until setUSBSignal is called.
	 */
	private int usbSignal = -1;					// USB signal

	/**
	 * connStatus follows this field: setConnectedSources takes the combined status of the sources,
	 * or falls back to resetConnStatus when given null.
	 */
	private ConnectedSourcesByTX connectedSources;
	private ConnStatus connStatus;
	/**
	 * Held by reference, so getAesKey hands out the same array that setAesKey stored.
	 */
	private byte[] aesKey;
	private StreamStatusTable streamStates;
	private int streamResolution1;
	private int streamResolution2;

	private TxClientConfig clientSettings;
	/**
	 * The frame being rebuilt by handleFrameChunk. It is null when no frame is in progress, after
	 * a chunk arrives out of order, and after clearPendingFrame.
	 */
	private StreamBuffer pendingFrame = null;

	private ClientProxy clientProxy = null;
	private BiTReceiver biTReceiver = null;
	private byte samePcConnStatus = 0;
	/**
	 * Filled once by getValidVideoTypes and then kept, so a later change to the model features
	 * only shows after initValidVideoTypes runs again.
	 */
	private int validVideoTypes[] = null;
	
	/**
	 * Keyed by target id and null until the first addTarget, so every reader checks for null
	 * first.
	 */
	private Map<String, DeviceTarget> associatedTargets;
	/**
	 * Each name lines up with an accessor pair on this class, for example ExeclusiveEn with
	 * isExeclusiveEn and setExeclusiveEn, and BGRefresh with getBGRefresh.
	 */
	public final static String propertyNames[] = {"Edid", "videoMCastEn", "videoMCastIP", "audioMCastEn",
		"audioMCastIP", "BGRefresh", "BandwidthLimit", "ColorDepth", "SampleRate", "VideoQty", "OSLanguage", 
		"PortOS", "VideoType", "OccupyTimeout", "Resolution", "ExeclusiveEn", "OccupyEn", "ShareEn", "ViewOnlyEn",
		"MSCursorMode", "OccupyPriority", "RelayBypassEn", "DoSelect", "NCNOSelect", "PeripheralPortSelect",
		"USBSignal"};
	/**
	 * This class's names followed by the base names. getAllowedProperties returns this table.
	 */
	final public static PropertyMapper allowedProperties = new PropertyMapper(TransmitterDevice.class, StringUtil.concat(propertyNames, PROPERTY_NAMES_A)); 
	/**
	 * Builds on allowedProperties and appends EXTENDED_PROPERTY_NAMES after it.
	 */
	final public static PropertyMapper extendedProperties = new PropertyMapper(TransmitterDevice.class, StringUtil.concat(allowedProperties.getNames(), PROPERTY_NAMES_C));

	/**
	 * Each entry matches a getCP_ and setCP_ pair that reads or writes a field inside
	 * clientSettings.
	 */
	public final static String clientPropertyNames[] = {
		"CP_IPInstaller",
		"CP_SrvP_Prog",
		"CP_SP_HTTP",
		"CP_SrvP_https",
		"CP_LF_en",
		"CP_LF_Times",
		"CP_LF_Timeout",
		"CP_LF_LockPC",
		"CP_LF_LockAcct",
		"CP_dhcp_4",
		"CP_ip_4",
		"CP_mask_4",
		"CP_gtw_4",
		"CP_dns_4",
		"CP_dns1_4",
		"CP_dns2_4",
		"CP_dhcp_6",
		"CP_ip_6",
		"CP_SPL_6",
		"CP_gtw_6",
		"CP_dns_6",
		"CP_dns1_6",
		"CP_dns2_6",
		"CP_CCVSRen",
		"CP_CCVSRMac",
		"CP_CCVSRPort",
		"CP_WM_ICMP_en",
		"CP_WM_DisBS",
		"CP_WM_DisAuth",
		"CP_WM_Ap_DL_en",
		};
	/**
	 * The device names, then the client names, then the base names, so client models can reach all
	 * three groups by name.
	 */
	final public static PropertyMapper clientAllowedProperties = new PropertyMapper(TransmitterDevice.class, StringUtil.concat(StringUtil.concat(propertyNames, clientPropertyNames), PROPERTY_NAMES_A)); 
	
	public TransmitterDevice(DeviceConfig srec)
	{
		super(srec);
		// Only client models get a TxClientConfig; on other models clientSettings stays null.
		// Every CP_ accessor except getCP_ip_4 dereferences it without a check.
		if (getDeviceModel().isClientModel())
			clientSettings = new TxClientConfig();
	}
	
	/**
	 * Copies the settings fields one by one. clientSettings is assigned by reference, so both
	 * instances share one TxClientConfig and a CP_ setter on either one shows in the other.
	 */
	public TransmitterDevice(TransmitterDevice other) 
	{
		super(other);
		edid = other.edid;
		videoMCastEn = other.videoMCastEn;
		videoMCastIP = other.videoMCastIP;
		audioMCastEn = other.audioMCastEn;
		audioMCastIP = other.audioMCastIP;
		bgRefresh = other.bgRefresh;
		bandwidthLimit = other.bandwidthLimit;
		colorDepth = other.colorDepth;
		sampleRate = other.sampleRate;
		videoQty = other.videoQty;
		exclusiveEn = other.exclusiveEn;
		occupyEn = other.occupyEn;
		shareEn = other.shareEn;
		viewOnlyEn = other.viewOnlyEn;
		osLanguage = other.osLanguage;
		portOS = other.portOS;
		videoType = other.videoType;
		occupyTimeout = other.occupyTimeout;
		resolution = other.resolution;
		msCursorMode = other.msCursorMode;
		peripheralPortSelect = other.peripheralPortSelect;
		occupyPriority = other.occupyPriority;
		relayBypassEn = other.relayBypassEn;
		doSelect = other.doSelect;
		ncnoSelect = other.ncnoSelect;
		rfIdOption = other.rfIdOption;
		usbSignal = other.usbSignal;
		clientSettings = other.clientSettings;
	}
	
	public TransmitterDevice(String name, String host, String host6, String mac, int devID, String sn, int status, int virtualId, String login, String mcastVideoIP, String mcastAudioIP,
			int bgRefresh, int bgRefreshMode, int bwLimit, int audioSamplingRate, int edid, String info) 
	{
		// Delegates with a video quantity of 1.
		this(name, host, host6, mac, devID, sn, status, virtualId, login, mcastVideoIP, mcastAudioIP, bgRefresh, bgRefreshMode, bwLimit, audioSamplingRate, edid,
			1 /*videoQty*/, info);
		if (TypeCodes.getModel(virtualId).isClientModel())
			clientSettings = new TxClientConfig();
	}

	public TransmitterDevice(String name, String host, String host6, String mac, int devID, String sn, int status, int virtualId, String login, String mcastVideoIP, String mcastAudioIP,
			int bgRefresh, int bgRefreshMode, int bwLimit, int audioSamplingRate, int edid, int videoQty, String info) 
	{
		// The device type comes from virtualId through TypeCodes.
		super(name, host, host6, mac, TypeCodes.getDeviceType(virtualId), devID, sn, status, login);
		setExpandInfo(info);
		// Video and audio multicast are always switched on here, and colour depth starts at 16.
		setVideoMCastEn(true);
		setVideoMCastIP(mcastVideoIP);
		setAudioMCastEn(true);
		setAudioMCastIP(mcastAudioIP);
		setBGRefresh(bgRefresh);
		setColorDepth(16);
		setBandwidthLimit(bwLimit);
		setSampleRate(audioSamplingRate);
		// Goes through the validating setter, so an edid rejected by matchesPropertyValue leaves
		// the field at its default of 0.
		setEdid(edid);
		setVideoQty(videoQty);
		if (TypeCodes.getModel(virtualId).isClientModel())
			clientSettings = new TxClientConfig();
	}
	
	@Override
	public void release()
	{
		// Throws away any partly built incoming frame.
		clearPendingFrame();
	}

	public boolean isSameConfig(TransmitterDevice other)
	{
		// The enable flags are compared first, so below it is enough to check one side's flag
		// before comparing the IPs.
		if (videoMCastEn != other.videoMCastEn)
			return false;
		if (audioMCastEn != other.audioMCastEn)
			return false;
		// An IP only counts when its multicast is enabled. Two instances with video multicast off
		// and different video IPs still match. The exclusive, occupy, share and view-only flags
		// are left to compareConfig.
		if ((edid != other.edid) ||
			(videoMCastEn && !StringUtil.isEqual(videoMCastIP, other.videoMCastIP)) ||
			(audioMCastEn && !StringUtil.isEqual(audioMCastIP, other.audioMCastIP)) ||
			(bgRefresh != other.bgRefresh) ||
			(bandwidthLimit != other.bandwidthLimit) ||
			(colorDepth != other.colorDepth) ||
			(sampleRate != other.sampleRate) ||
			(videoQty != other.videoQty) ||
			(portOS != other.portOS) ||
			(osLanguage != other.osLanguage))
			return false;
		return true;
	}
	
	public int compareConfig(TransmitterDevice other)
	{
		// Starts from the base mask and ORs in 0x80 when any of the four control flags differ, and
		// 0x40000000 when isSameConfig fails. For example, if only shareEn differs, the result is
		// the base mask | 0x80.
		int changeMask = compareTo(other);
		if ((exclusiveEn != other.exclusiveEn) ||
		(occupyEn != other.occupyEn) ||
		(shareEn != other.shareEn) ||
		(viewOnlyEn != other.viewOnlyEn))
			changeMask |= 0x80;
		if (!isSameConfig(other))
			changeMask |= 0x40000000;
		return changeMask;
	}
	
	public int getEdid()
	{
		return edid;
	}

	public void setEdid(int edid) 
	{
		// Assigns only when matchesPropertyValue returns a positive result; any other value is
		// dropped without notice.
		if (matchesPropertyValue("Edid", edid) > 0)
			this.edid = edid;
	}

	public boolean isVideoMCastEn() 
	{
		return videoMCastEn;
	}

	public void setVideoMCastEn(boolean videoMCastEn) 
	{
		this.videoMCastEn = videoMCastEn;
	}

	public String getVideoMCastIP() 
	{
		return videoMCastIP;
	}

	public void setVideoMCastIP(String videoMCastIP) 
	{
		this.videoMCastIP = videoMCastIP;
	}

	public boolean isAudioMCastEn() 
	{
		return audioMCastEn;
	}

	public void setAudioMCastEn(boolean audioMCastEn) 
	{
		this.audioMCastEn = audioMCastEn;
	}

	public String getAudioMCastIP() 
	{
		return audioMCastIP;
	}

	public void setAudioMCastIP(String audioMCastIP) 
	{
		this.audioMCastIP = audioMCastIP;
	}

	public int getBGRefresh() 
	{
		return bgRefresh;
	}

	public void setBGRefresh(int bgRefresh) 
	{
		this.bgRefresh = bgRefresh;
	}

	public int getBandwidthLimit() 
	{
		return bandwidthLimit;
	}

	public void setBandwidthLimit(int bandwidthLimit) 
	{
		this.bandwidthLimit = bandwidthLimit;
	}

	public int getColorDepth() 
	{
		return colorDepth;
	}

	public void setColorDepth(int colorDepth) 
	{
		this.colorDepth = colorDepth;
	}

	public int getSampleRate() 
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) 
	{
		this.sampleRate = sampleRate;
	}

	public int getVideoQty() 
	{
		return videoQty;
	}

	public void setVideoQty(int videoQty) 
	{
		this.videoQty = videoQty;
	}
	
	public boolean isExeclusiveEn()
	{
		return exclusiveEn;
	}

	public void setExeclusiveEn(boolean exclusiveEn)
	{
		this.exclusiveEn = exclusiveEn;
	}

	public boolean isOccupyEn()
	{
		return occupyEn;
	}

	public void setOccupyEn(boolean occupyEn)
	{
		this.occupyEn = occupyEn;
	}

	public boolean isShareEn()
	{
		return shareEn;
	}

	public void setShareEn(boolean shareEn)
	{
		this.shareEn = shareEn;
	}

	public boolean isViewOnlyEn()
	{
		return viewOnlyEn;
	}

	public void setViewOnlyEn(boolean viewOnlyEn)
	{
		this.viewOnlyEn = viewOnlyEn;
	}
	
	@JsonView(DefaultDevice.class)
	public boolean isLinkCNEn()
	{
		// Returns false for models excluded from linking and for client models.
		if (getDeviceModel().isLinkCNExcluded())
			return false;
		if (getDeviceModel().isClientModel())
			return false;
		return true;
	}

	@JsonView(DefaultDevice.class)
	public String getLinkCNID()
	{
		return ServerMain.getVmManager().getVmId(getId());
	}

	@JsonView(DefaultDevice.class)
	public int getLinkCNStatus()
	{
		// Returns 64 only when a linked node id exists and the VmManager reports that node as
		// active; otherwise it returns 0. getVmId must not return null here, because
		// length() is called on its result directly.
		if (this instanceof TransmitterDevice)
		{
			String linkCNID = getLinkCNID();
			if ((linkCNID.length() > 0)
				&& ServerMain.getVmManager().isVmPoweredOn(linkCNID)
				)
				return 64;
		}
		return 0;
	}

	@JsonIgnore
	public Map<String, DeviceTarget> getAssociatedTargets()
	{
		return associatedTargets;
	}

	/**
	 * Looks up the associated target whose id equals this transmitter's own id.
	 */
	@JsonIgnore
	public DeviceTarget getBoundTarget()
	{
		if (associatedTargets != null)
			return associatedTargets.get(getId());
		return null;
	}
	
	/**
	 * A target with an id already in the map replaces the earlier entry.
	 */
	public void addTarget(DeviceTarget target)
	{
		if (associatedTargets == null)
			associatedTargets = new HashMap<String, DeviceTarget>();
		associatedTargets.put(target.getId(), target);
	}
	
	public void removeTarget(DeviceTarget target)
	{
		if (associatedTargets != null)
			associatedTargets.remove(target.getId());
	}
	
	public void clearAssociatedTargets()
	{
		if (associatedTargets != null)
			associatedTargets.clear();
	}
	
	public int getOSLanguage() 
	{
		return osLanguage;
	}

	public void setOSLanguage(int osLanguage) 
	{
		this.osLanguage = osLanguage;
	}

	public int getPortOS() 
	{
		return portOS;
	}

	public void setPortOS(int portOS) 
	{
		this.portOS = portOS;
	}

	public int getVideoType()
	{
		return videoType;
	}

	// Builds the list of video types from the model feature bits 0x10..0x80
	public void initValidVideoTypes()
	{
		// The first four values are used when the model is not dual video. The Ex values 0 to 3
		// replace them when it is dual video and more than one type is supported.
		int videoTypePRI = 0;
		int videoTypePIP = 1;
		int videoTypeDual = 0x10;
		int videoTypeQuad = 0x11;
		int videoTypeExT02 = 0;
		int videoTypeExPIP = 1;
		int videoTypeExDual = 2;
		int videoTypeExQuad = 3;

		int sType = getDeviceModel().getFeatures();
		// Only the upper nibble of the feature word counts.
		int sVty = sType & 0xF0;
		int ix = 0;
		int vty[] = new int[4];
		if ((sVty & 0x10) != 0)
		{
			vty[ix++] = videoTypePRI;
		}
		if ((sVty & 0x20) != 0)
		{
			vty[ix++] = videoTypePIP;
		}
		if ((sVty & 0x40) != 0)
		{
			vty[ix++] = videoTypeDual;
		}
		if ((sVty & 0x80) != 0)
		{
			vty[ix++] = videoTypeQuad;
		}
		
		// For example, features 0x30 give [0, 1]. On a dual-video model that becomes ix = 2, so
		// the full list {0, 1, 2, 3} is used instead. A model with a single type bit keeps its
		// one-element list even when it is dual video.
		if (isDualVideo() && (ix > 1))
			validVideoTypes = new int[]{videoTypeExT02, videoTypeExPIP, videoTypeExDual, videoTypeExQuad};
		else
			validVideoTypes = Arrays.copyOf(vty, ix);
	}

	public int[] getValidVideoTypes()
	{
		if (validVideoTypes == null)
			initValidVideoTypes();
		return validVideoTypes;
	}

	public void setVideoType(int videoType) 
	{
		this.videoType = videoType;
	}
	
	public int getOccupyTimeout() 
	{
		return occupyTimeout;
	}

	public void setOccupyTimeout(int occupyTimeout) 
	{
		this.occupyTimeout = occupyTimeout;
	}

	public int getResolution() 
	{
		return resolution;
	}

	public void setResolution(int resolution) 
	{
		this.resolution = resolution;
	}

	public int getMSCursorMode() 
	{
		return msCursorMode;
	}

	public void setMSCursorMode(int cursorMode) 
	{
		this.msCursorMode = cursorMode;
	}

	public int getRfIdOption()
	{
		return rfIdOption;
	}

	public void setRfIdOption(Integer rfIdOption)
	{
		this.rfIdOption = rfIdOption;
	}

	/**
	 * Stream bits (see Streams) the transmitter has switched on: video also carries KM and the
	 * second video stream.
	 */
	@JsonIgnore
	public byte getEnabledStreams()
	{
		int s = 0;
		if (isVideoEnFlag())
			s |= Streams.KM_BIT | Streams.VIDEO_BIT | (1 << Streams.VIDEO2);
		if (isAudioEnFlag())
			s |= Streams.AUDIO_BIT;
		if (isUSBEnFlag())
			s |= Streams.USB_BIT;
		if (isRSEnFlag())
			s |= Streams.SERIAL_BIT;
		return (byte) s;
	}

	public int getPeripheralPortSelect() 
	{
		return peripheralPortSelect;
	}

	public void setPeripheralPortSelect(int peripheralPortSelect) 
	{
		this.peripheralPortSelect = peripheralPortSelect;
	}

	public int getOccupyPriority()
	{
		return occupyPriority;
	}

	public void setOccupyPriority(int occupyPriority)
	{
		this.occupyPriority = occupyPriority;
	}

	public int getRelayBypassEn()
	{
		return relayBypassEn;
	}

	public void setRelayBypassEn(int relayBypassEn) 
	{
		this.relayBypassEn = relayBypassEn;
	}

	public int getDoSelect() 
	{
		return doSelect;
	}
	
	public void setDoSelect(int doSelect) 
	{
		this.doSelect = doSelect;
	}

	public int getNCNOSelect() 
	{
		return ncnoSelect;
	}
	
	public void setNCNOSelect(int ncnoSelect) 
	{
		this.ncnoSelect = ncnoSelect;
	}
	
	public int getUSBSignal() 
	{
		return usbSignal;
	}
	
	public void setUSBSignal(int usbSignal) 
	{
		this.usbSignal = usbSignal;
	}

	public void setConnectedSources(ConnectedSourcesByTX connectedSources) 
	{
		this.connectedSources = connectedSources;
		// Passing null goes back to the state derived from power status.
		if (this.connectedSources == null)
			resetConnStatus();
		else
			connStatus = this.connectedSources.getCombinedConnStatus();
	}

	public void resetConnStatus()
	{
		// A status of 0 gives CONN_POWEROFF; any other value gives CONN_AVAILABLE.
		connStatus = getStatus() == 0 ? ConnStatus.CONN_POWEROFF : ConnStatus.CONN_AVAILABLE;
	}

	@JsonIgnore
	public ConnectedSourcesByTX getConnectedSources() 
	{
		return connectedSources;
	}
	
	@JsonIgnore
	public ConnStatus getConnStatus() 
	{
		// Derived on first read if setConnectedSources has never run.
		if (connStatus == null)
			resetConnStatus();
		return connStatus;
	}

	public int[] getConnStatusValues()
	{
		return getConnStatus().getStatusValues();
	}
	
	@Override
	protected void initialize()
	{
		// Managed devices queue a "resolution,VHUB" update to be sent 2000 ms later, then base
		// initialisation runs.
		if (isManaged())
		{
			DeviceUpdateSender devUpdateSender = new DeviceUpdateSender("resolution,VHUB", this);
			devUpdateSender.sendDelayed(2000L);
		}
		super.initialize();
	}

	@JsonIgnore
	public byte[] getAesKey() 
	{
		return aesKey;
	}

	@JsonIgnore
	public void setAesKey(byte[] aesKey) 
	{
		this.aesKey = aesKey;
	}

	@JsonIgnore
	public int getStreamResolution1() 
	{
		return streamResolution1;
	}

	@JsonIgnore
	public void setStreamResolution1(int streamResolution1) 
	{
		this.streamResolution1 = streamResolution1;
	}

	@JsonIgnore
	public int getStreamResolution2() 
	{
		// Returns -1 on models without dual video, whatever value is stored.
		return isDualVideo() ? streamResolution2 : -1;
	}

	@JsonIgnore
	public void setStreamResolution2(int streamResolution2) 
	{
		this.streamResolution2 = streamResolution2;
	}
	
	public ResultCode sendCustomCommand(byte[] data, String docName)
	{
		// Sends the data with this device's id bytes and a flag byte of 0, under the given
		// document name.
		return new OpenSessionCommand(peer).send(data, getIdBytes(), (byte)0x00, docName);
	}

	public ResultCode sendBindTarget(DeviceTarget target)
	{
		// The region is a fixed 16 bytes. The id bytes must fit in it, because a longer id makes
		// the copy loop run past the end of the array.
		final int tglen = 16;
		byte targetRegion[] = new byte[tglen];
		SetTargetRegionCommand stcmd = new SetTargetRegionCommand(peer);
		if (target == null)
		{
			// With no target, a zero-filled region is sent as position 1 of 1.
			return stcmd.sendTargetRegion(targetRegion, 1, 1);
		}
		else
		{
			byte[] targetID = StringUtil.toBytes(target.getId());
			for (int ix = 0; ix < targetID.length; ++ix)
				targetRegion[ix] = targetID[ix];
			// The position is this transmitter's 1-based index among the target's same-PC
			// transmitters, followed by their total count.
			return stcmd.sendTargetRegion(targetRegion, target.indexOfTx(getId()) + 1, target.getSamePcTxSize());
		}
	}

	public ResultCode sendTargetFlag(DeviceTarget target, byte flag)
	{
		// The buffer is 27 bytes with the flag at offset 20. An id longer than 20 bytes has its
		// byte at offset 20 overwritten by the flag, and an id longer than 27 bytes throws. A null
		// target sends all zeros.
		final int tglen = 27;
		byte targetData[] = new byte[tglen];
		SendBytes stCmd = new SendBytes(peer);
		if (target != null)
		{
			byte[] targetID = StringUtil.toBytes(target.getId());
			for (int ix = 0; ix < targetID.length; ++ix)
				targetData[ix] = targetID[ix];
			targetData[20] =  flag;
		}
		return stCmd.sendBytes(targetData);
	}

	@Override
	@JsonIgnore
	public PropertyMapper getAllowedProperties()
	{
		return allowedProperties;
	}
	
	@JsonIgnore
	public StreamStatusTable getStreamStates()
	{
		if (streamStates == null)
			streamStates = new StreamStatusTable();
		return streamStates;
	}

	public ResultCode sendTargetRequest(DeviceTarget target)
	{
		return new ScreenInfoCommand(peer).sendScreenInfo(target);
	}

	@JsonIgnore
	public void setClientProxy(ClientProxy clientProxy)
	{
		this.clientProxy = clientProxy;
	}
	
	@JsonIgnore
	public void createBiTReceiver()
	{
		// Always replaces any existing receiver and copies the current device status into it.
		biTReceiver = BiTReceiver.create(this);
		biTReceiver.setStatus(getStatus());
	}
	
	@JsonIgnore
	public BiTReceiver getBiTReceiver()
	{
		// Non-BiT transmitters return null. Otherwise the receiver is created on first use and its
		// status refreshed on every call.
		if (getDeviceModel().isBiT())
		{
			if (biTReceiver == null)
				biTReceiver = BiTReceiver.create(this);
			biTReceiver.setStatus(getStatus());
			return biTReceiver;
		}
		return null;
	}

	public void clearBiTReceiver()
	{
		biTReceiver = null;
	}

	@JsonIgnore
	public short getClientConnStatusMode()
	{
		// Returns 0 when no proxy is set, which isClientConnected reads as not connected.
		if (clientProxy != null)
			return clientProxy.getStatusMode();
		return 0;
	}
	
	@JsonIgnore
	public boolean isClientConnected()
	{
		return getClientConnStatusMode() != 0;
	}
	
	@JsonIgnore
	public RxDevice getClientCombinedReceiver()
	{
		if (clientProxy != null)
			return clientProxy.getCombinedReceiver();
		return null;
	}

	@JsonIgnore
	public byte getSamePcConnStatus()
	{
		return samePcConnStatus;
	}

	@JsonIgnore
	public void setSamePcConnStatus(byte samePcConnStatus)
	{
		this.samePcConnStatus = samePcConnStatus;
	}
	
	@JsonIgnore
	public TxClientConfig getClientSettings()
	{
		return clientSettings;
	}
	
	@JsonIgnore
	public void setClientSettings(TxClientConfig clientSettings)
	{
		this.clientSettings = clientSettings;
		// Replaces the settings, then at once reads every client property back through the CP_
		// getters and sends the encoded result as message 1290. That send also discards
		// pendingFrame, and clientSettings must not be null by this point.
		sendPayloadType1290(buildClientProperties().toEncodedBytes((PropertyMapper) null));
	}
	
	// Device values 1/2/0 map to property values 0/1/2
	@JsonIgnore
	public int getCP_IPInstaller()
	{
		// A device value outside 0 to 2 falls through and reads as 1.
		int v = 1;
		switch (clientSettings.txClientBasic.radio_ipinst)
		{
		case 1:
			v = 0;
			break;
		case 2:
			v = 1;
			break;
		case 0:
			v = 2;
			break;
		}
		return v;
	}
	
	@JsonIgnore
	public void setCP_IPInstaller(int v)
	{
		// A property value outside 0 to 2 stores 0, which reads back through getCP_IPInstaller as
		// 2. For example, setCP_IPInstaller(7) leads to getCP_IPInstaller() == 2.
		int radio_ipinst_ = 0;
		switch (v)
		{
		case 0:	radio_ipinst_ = 1; break;
		case 1:	radio_ipinst_ = 2; break;
		case 2:	radio_ipinst_ = 0; break;
		}
		clientSettings.txClientBasic.radio_ipinst = radio_ipinst_;
	}
	
	@JsonIgnore
	public int getCP_SrvP_Prog()
	{
		return clientSettings.txClientBasic.program; 
	}
	
	@JsonIgnore
	public void setCP_SrvP_Prog(int v)
	{
		clientSettings.txClientBasic.program = v; 
	}
	
	@JsonIgnore
	public int getCP_SP_HTTP()
	{
		return clientSettings.txClientBasic.http; 
	}
	
	@JsonIgnore
	public void setCP_SP_HTTP(int v)
	{
		clientSettings.txClientBasic.http = v; 
	}
	
	@JsonIgnore
	public int getCP_SrvP_https()
	{
		return clientSettings.txClientBasic.https; 
	}
	
	@JsonIgnore
	public void setCP_SrvP_https(int v)
	{
		clientSettings.txClientBasic.https = v; 
	}
	
	@JsonIgnore
	public int getCP_LF_en()
	{
		return clientSettings.txClientLogin.radio_enable; 
	}
	
	@JsonIgnore
	public void setCP_LF_en(int v)
	{
		clientSettings.txClientLogin.radio_enable = v; 
	}
	
	@JsonIgnore
	public int getCP_LF_Times()
	{
		return clientSettings.txClientLogin.allowed; 
	}
	
	@JsonIgnore
	public void setCP_LF_Times(int v)
	{
		clientSettings.txClientLogin.allowed = v; 
	}
	
	@JsonIgnore
	public int getCP_LF_Timeout()
	{
		return clientSettings.txClientLogin.timeout; 
	}
	
	@JsonIgnore
	public void setCP_LF_Timeout(int v)
	{
		clientSettings.txClientLogin.timeout = v; 
	}
	
	@JsonIgnore
	public int getCP_LF_LockPC()
	{
		// The boolean becomes 1 or 0; the matching setter treats only exactly 1 as true.
		return clientSettings.txClientLogin.chk_lockpc ? 1 : 0; 
	}
	
	@JsonIgnore
	public void setCP_LF_LockPC(int v)
	{
		clientSettings.txClientLogin.chk_lockpc = v == 1; 
	}
	
	@JsonIgnore
	public int getCP_LF_LockAcct()
	{
		return clientSettings.txClientLogin.chk_lockac ? 1 : 0; 
	}
	
	@JsonIgnore
	public void setCP_LF_LockAcct(int v)
	{
		clientSettings.txClientLogin.chk_lockac = v == 1; 
	}
	
	@JsonIgnore
	public int getCP_dhcp_4()
	{
		// XOR with 1 swaps 0 and 1 between the device and property forms, so device 0 reads as 1.
		// It also maps 2 to 3, so values above 1 are not clamped.
		return clientSettings.txClientNetwork.radio_dhcp4 ^ 1; 
	}
	
	@JsonIgnore
	public void setCP_dhcp_4(int v)
	{
		clientSettings.txClientNetwork.radio_dhcp4 = v ^ 1; 
	}
	
	@JsonIgnore
	public String getCP_ip_4()
	{
		// The only CP_ accessor that returns "" when clientSettings is null.
		if (clientSettings == null)
			return "";
		return clientSettings.txClientNetwork.ip4; 
	}
	
	@JsonIgnore
	public void setCP_ip_4(String value)
	{
		clientSettings.txClientNetwork.ip4 = value; 
	}
	
	@JsonIgnore
	public String getCP_mask_4()
	{
		return clientSettings.txClientNetwork.subnet4; 
	}
	
	@JsonIgnore
	public void setCP_mask_4(String value)
	{
		clientSettings.txClientNetwork.subnet4 = value; 
	}
	
	@JsonIgnore
	public String getCP_gtw_4()
	{
		return clientSettings.txClientNetwork.gateway4; 
	}
	
	@JsonIgnore
	public void setCP_gtw_4(String value)
	{
		clientSettings.txClientNetwork.gateway4 = value; 
	}
	
	@JsonIgnore
	public int getCP_dns_4()
	{
		return clientSettings.txClientNetwork.radio_dns4 ^ 1; 
	}
	
	@JsonIgnore
	public void setCP_dns_4(int v)
	{
		clientSettings.txClientNetwork.radio_dns4 = v ^ 1; 
	}
	
	@JsonIgnore
	public String getCP_dns1_4()
	{
		return clientSettings.txClientNetwork.prefdns4; 
	}
	
	@JsonIgnore
	public void setCP_dns1_4(String value)
	{
		clientSettings.txClientNetwork.prefdns4 = value; 
	}
	
	@JsonIgnore
	public String getCP_dns2_4()
	{
		return clientSettings.txClientNetwork.altdns4; 
	}
	
	@JsonIgnore
	public void setCP_dns2_4(String value)
	{
		clientSettings.txClientNetwork.altdns4 = value; 
	}
	
	@JsonIgnore
	public int getCP_dhcp_6()
	{
		return clientSettings.txClientNetwork.radio_dhcp6 ^ 1; 
	}
	
	@JsonIgnore
	public void setCP_dhcp_6(int v)
	{
		clientSettings.txClientNetwork.radio_dhcp6 = v ^ 1;
	}
	
	@JsonIgnore
	public String getCP_ip_6()
	{
		return clientSettings.txClientNetwork.ip6; 
	}
	
	@JsonIgnore
	public void setCP_ip_6(String value)
	{
		clientSettings.txClientNetwork.ip6 = value; 
	}
	
	@JsonIgnore
	public String getCP_SPL_6()
	{
		return clientSettings.txClientNetwork.subnet6; 
	}
	
	@JsonIgnore
	public void setCP_SPL_6(String value)
	{
		clientSettings.txClientNetwork.subnet6 = value; 
	}
	
	@JsonIgnore
	public String getCP_gtw_6()
	{
		return clientSettings.txClientNetwork.gateway6; 
	}
	
	@JsonIgnore
	public void setCP_gtw_6(String value)
	{
		clientSettings.txClientNetwork.gateway6 = value; 
	}
	
	@JsonIgnore
	public int getCP_dns_6()
	{
		return clientSettings.txClientNetwork.radio_dns6 ^ 1; 
	}
	
	@JsonIgnore
	public void setCP_dns_6(int v)
	{
		clientSettings.txClientNetwork.radio_dns6 = v ^ 1; 
	}
	
	@JsonIgnore
	public String getCP_dns1_6()
	{
		return clientSettings.txClientNetwork.prefdns6; 
	}
	
	@JsonIgnore
	public void setCP_dns1_6(String value)
	{
		clientSettings.txClientNetwork.prefdns6 = value; 
	}
	
	@JsonIgnore
	public String getCP_dns2_6()
	{
		return clientSettings.txClientNetwork.altdns6; 
	}
	
	@JsonIgnore
	public void setCP_dns2_6(String value)
	{
		clientSettings.txClientNetwork.altdns6 = value; 
	}
	
	@JsonIgnore
	public int getCP_CCVSRen()
	{
		return clientSettings.txClientCCVSR.radio_enable;
	}
	
	@JsonIgnore
	public void setCP_CCVSRen(int v)
	{
		clientSettings.txClientCCVSR.radio_enable = v;
	}
	
	@JsonIgnore
	public String getCP_CCVSRMac()
	{
		return clientSettings.txClientCCVSR.mac;
	}
	
	@JsonIgnore
	public void setCP_CCVSRMac(String mac)
	{
		clientSettings.txClientCCVSR.mac = mac;
	}
	
	@JsonIgnore
	public int getCP_CCVSRPort()
	{
		return clientSettings.txClientCCVSR.port;
	}
	
	@JsonIgnore
	public void setCP_CCVSRPort(int v)
	{
		clientSettings.txClientCCVSR.port = v;
	}
	
	@JsonIgnore
	public int getCP_WM_ICMP_en()
	{
		return clientSettings.txClientWorkMode.chk_icmp ? 1 : 0; 
	}
	
	@JsonIgnore
	public void setCP_WM_ICMP_en(int v)
	{
		clientSettings.txClientWorkMode.chk_icmp = v == 1; 
	}
	
	@JsonIgnore
	public int getCP_WM_DisBS()
	{
		return clientSettings.txClientWorkMode.radio_browser; 
	}
	
	@JsonIgnore
	public void setCP_WM_DisBS(int v)
	{
		clientSettings.txClientWorkMode.radio_browser = v; 
	}
	
	@JsonIgnore
	public int getCP_WM_DisAuth()
	{
		return clientSettings.txClientWorkMode.chk_auth ? 1 : 0; 
	}
	
	@JsonIgnore
	public void setCP_WM_DisAuth(int v)
	{
		clientSettings.txClientWorkMode.chk_auth = v == 1; 
	}
	
	
	@JsonIgnore
	public int getCP_WM_Ap_DL_en()
	{
		return clientSettings.txClientWorkMode.chk_device_list ? 1 : 0; 
	}
	
	@JsonIgnore
	public void setCP_WM_Ap_DL_en(int v)
	{
		clientSettings.txClientWorkMode.chk_device_list = v == 1; 
	}
	
	private QueryParams buildClientProperties()
	{
		// Builds a new mapper over the client names alone on every call, leaving out the base and
		// device names, and reads the current values through the CP_ getters.
		return new PropertyMapper(TransmitterDevice.class, clientPropertyNames).getValues(this);
	}

	public ResultCode sendPayloadType1296(byte[] data)
	{
		ResultCode result;
		// Null data returns FAIL without sending anything.
		if (data != null)
		{
			result = sendMessage(1296, data);
		}
		else
			result = ResultCode.FAIL;
		return result;
	}

	public ResultCode sendPayloadType1294(byte[] data)
	{
		ResultCode result;
		if (data != null)
			result = sendMessage(1294, data);
		else
			result = ResultCode.FAIL;
		return result;
	}

	public ResultCode sendRequest1288()
	{
		// The payload is four zero bytes sent with the flag set to true. sendRequest1300 sends the
		// same payload but discards its result.
		return sendMessageFlagged(1288, new byte[] {0, 0, 0, 0});
	}

	public void sendRequest1300()
	{
		sendMessageFlagged(1300, new byte[] {0, 0, 0, 0});
	}

	public ResultCode sendPayloadType1290(byte[] data)
	{
		ResultCode result;
		if (data != null)
		{
			clearPendingFrame();
			// The payload is a 4-byte int 0, in ByteBuffer's default big-endian order, then a byte
			// 1, then the data. For example, 10 data bytes become a 15-byte message.
			// sendRequest1290 sends the same header with 0x02 and no data.
			ByteBuffer buffer = ByteBuffer.allocate(data.length + 5);
			buffer.putInt(0);
			buffer.put((byte)1);
			buffer.put(data);
			result = sendMessageUnflagged(1290, buffer.array());
		}
		else
			result = ResultCode.FAIL;
		return result;
	}

	public ResultCode sendPayloadType1298(byte[] data)
	{
		ResultCode result;
		if (data != null)
		{
			// Drops any partial incoming frame before sending.
			clearPendingFrame();
			result = sendMessage(1298, data);
		}
		else
			result = ResultCode.FAIL;
		return result;
	}

	public ResultCode sendRequest1290()
	{
		clearPendingFrame();
		return sendMessageUnflagged(1290, new byte[] {0, 0, 0, 0, 0x02});
	}

	/**
	 * Any exception, including a null message failing at message.length, is swallowed and reported
	 * as FAIL.
	 */
	private ResultCode sendMessage(int messageType, byte[] message)
	{
		try
		{
			PacketSendCmd pcmd = new PacketSendCmd(getPeer());
			return pcmd.sendPacket(messageType, message, 0, message.length);
		}
		catch (Exception e)
		{
		}
		return ResultCode.FAIL;
	}
	
	/**
	 * The only difference from sendMessageFlagged is the false flag passed to sendDataChunk.
	 */
	private ResultCode sendMessageUnflagged(int messageType, byte[] message)
	{
		try
		{
			DataChunkSendCmd dcmd = new DataChunkSendCmd(getPeer());
			return dcmd.sendDataChunk(messageType, message, 0, message.length, false);
		}
		catch (Exception e)
		{
		}
		return ResultCode.FAIL;
	}
	
	private ResultCode sendMessageFlagged(int messageType, byte[] message)
	{
		try
		{
			DataChunkSendCmd dcmd = new DataChunkSendCmd(getPeer());
			return dcmd.sendDataChunk(messageType, message, 0, message.length, true);
		}
		catch (Exception e)
		{
		}
		return ResultCode.FAIL;
	}
	
	// Chunk 0 starts with a 4-byte frame id; chunks must arrive in order, bit 0x8000 marks the last one
	public void handleFrameChunk(int index, byte[] chunk)
	{
		// The chunk number sits in the low 15 bits of index.
		int boffs = 0;
		int blen = chunk.length;
		if ((index & 0x7FFF) == 0)
		{
			// chunk[0] is not masked because its sign bits are shifted out past bit 31. A first
			// chunk shorter than 4 bytes throws.
			int frameId = chunk[0] << 24 |
				(chunk[1] & 0xFF) << 16 |
				(chunk[2] & 0xFF) << 8 |
				chunk[3] & 0xFF;
			// A new chunk 0 always starts a fresh frame and drops whatever was being built.
			pendingFrame = new StreamBuffer(this, frameId);
			boffs += 4;
			blen -= 4;
		}
		if (pendingFrame != null)
		{
			// For chunk 0 this check only passes if a new StreamBuffer's index is one less than 0.
			// For chunks 0, 1 and 2|0x8000, the stored index becomes 0, 1 and then 0x8002. After
			// that, a chunk 3 compares 0x8003 with 3 and drops the frame.
			if ((pendingFrame.index + 1) == (index & 0x7FFF))
			{
				pendingFrame.index = index;
				pendingFrame.buffer.put(chunk, boffs, blen);
			}
			else
				pendingFrame = null;
		}
	}

	public boolean hasCompleteFrame()
	{
		return (pendingFrame != null) && ((pendingFrame.index & 0x8000) != 0);
	}

	public byte[] getCompleteFrame()
	{
		// Returns null until the last chunk has arrived. It does not clear pendingFrame, so
		// repeated calls return the same array until clearPendingFrame or a send clears it.
		return ((pendingFrame != null) && ((pendingFrame.index & 0x8000) != 0)) ? pendingFrame.buffer.array() : null;
	}

	public void clearPendingFrame()
	{
		pendingFrame = null;
	}

	@JsonView(DefaultDevice.class)
	public int getSupportEdid5K()
	{
		int edid5K = 0;
		// Reads as 0 when the device reports no 5KEDID property.
		Integer i = getIntProperty("5KEDID");
		if (i != null)
			edid5K = i;
		return edid5K;
	}
}
