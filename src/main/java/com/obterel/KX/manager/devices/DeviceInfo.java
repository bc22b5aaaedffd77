/*
 * The stored settings of one target: its kind (devKtype), location, permission byte, stream
 * selection, whether it is bound to a single transmitter, the same-PC flag, and the transmitter
 * id of each stream slot (KM, video, audio, USB, serial, video 2; see Streams). KM and video 2
 * follow the video transmitter. A same-PC target also lists up to three more video transmitters
 * (videoGroupIds). DeviceTarget adds the runtime state on top of these settings.
 */
package com.obterel.KX.manager.devices;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonIgnore;

public class DeviceInfo extends BaseEntity {
	public static final int VIDEO_GROUP_SIZE = 3;

	private String devKtype = "";
	private String locationId;
	private String location = "";
	/** The kinds of use the target allows (Perm bits); a new target allows every one (0x1F). */
	private byte perm = 0x1F;
	private byte streams = (byte) Streams.ALL_STREAMS;
	private byte video1Select;
	private boolean bound;
	private boolean samePCFlag;
	protected String[] txIds = new String[Streams.STREAM_NUMBER];
	private String[] videoGroupIds = new String[VIDEO_GROUP_SIZE];

	public DeviceInfo() {
		super();
	}

	public DeviceInfo(String id, String name, String desc, String devKtype, String locationId,
			String videoId, String audioId, String usbId, String serialId) {
		super(id, name, desc);
		this.devKtype = devKtype;
		this.locationId = locationId;
		setStreamIds(videoId, audioId, usbId, serialId);
	}

	public DeviceInfo(String id, String name, String desc, String devKtype, String locationId, byte perm,
			byte streams, byte video1Select, boolean bound, boolean samePCFlag,
			String videoId, String audioId, String usbId, String serialId) {
		this(id, name, desc, devKtype, locationId, videoId, audioId, usbId, serialId);
		this.perm = perm;
		this.streams = streams;
		this.video1Select = video1Select;
		this.bound = bound;
		this.samePCFlag = samePCFlag;
	}

	/**
	 * The bound target of a transmitter: same id, name and location, every stream from it.
	 */
	public DeviceInfo(TransmitterDevice tx) {
		this(tx.getId(), tx.getName(), tx.getDescription(), tx.getDevKtype(), tx.getLocationId(),
				tx.getId(), tx.getId(), tx.getId(), tx.getId());
		this.bound = true;
	}

	public DeviceInfo(DeviceInfo source) {
		super(source);
		copyConfig(source);
	}

	private void setStreamIds(String videoId, String audioId, String usbId, String serialId) {
		txIds[Streams.KM] = videoId;
		txIds[Streams.VIDEO] = videoId;
		txIds[Streams.AUDIO] = audioId;
		txIds[Streams.USB] = usbId;
		txIds[Streams.SERIAL] = serialId;
		txIds[Streams.VIDEO2] = videoId;
	}

	/**
	 * Takes every stored setting of source, but not its id.
	 */
	public void copyConfig(DeviceInfo source) {
		setName(source.getName());
		setDescription(source.getDescription());
		devKtype = source.devKtype;
		locationId = source.locationId;
		location = source.location;
		perm = source.perm;
		streams = source.streams;
		video1Select = source.video1Select;
		bound = source.bound;
		samePCFlag = source.samePCFlag;
		txIds = source.txIds.clone();
		videoGroupIds = source.videoGroupIds.clone();
	}

	/**
	 * 0 when every stored setting equals that of other; otherwise the bit of the first field group
	 * that differs (1 names, 2 kind and location, 4 permission and streams, 8 transmitters).
	 */
	public int compareConfig(DeviceInfo other) {
		if (!getName().equals(other.getName()) || !getDescription().equals(other.getDescription()))
			return 1;
		if (!String.valueOf(devKtype).equals(String.valueOf(other.devKtype))
				|| !String.valueOf(locationId).equals(String.valueOf(other.locationId)))
			return 2;
		if (perm != other.perm || streams != other.streams || video1Select != other.video1Select
				|| samePCFlag != other.samePCFlag || bound != other.bound)
			return 4;
		if (!Arrays.equals(txIds, other.txIds) || !Arrays.equals(videoGroupIds, other.videoGroupIds))
			return 8;
		return 0;
	}

	public String getDevKtype() {
		return devKtype;
	}

	public void setDevKtype(String devKtype) {
		this.devKtype = devKtype;
	}

	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public byte getPerm() {
		return perm;
	}

	public void setPerm(byte perm) {
		this.perm = perm;
	}

	public byte getStreams() {
		return streams;
	}

	public void setStreams(byte streams) {
		this.streams = streams;
	}

	public byte getVideo1Select() {
		return video1Select;
	}

	public void setVideo1Select(byte video1Select) {
		this.video1Select = video1Select;
	}

	public boolean isBound() {
		return bound;
	}

	public void setBound(boolean bound) {
		this.bound = bound;
	}

	public boolean getSamePCFlag() {
		return samePCFlag;
	}

	public void setSamePCFlag(boolean samePCFlag) {
		this.samePCFlag = samePCFlag;
	}

	@JsonIgnore
	public String[] getTxIds() {
		return txIds;
	}

	public String getTxId(int slot) {
		return txIds[slot];
	}

	public String getVideoId() {
		return txIds[Streams.VIDEO];
	}

	public String getAudioId() {
		return txIds[Streams.AUDIO];
	}

	public String getUsbId() {
		return txIds[Streams.USB];
	}

	public String getSerialId() {
		return txIds[Streams.SERIAL];
	}

	public String[] getVideoGroupIds() {
		return videoGroupIds;
	}

	public void setVideoGroupIds(String[] ids) {
		videoGroupIds = Arrays.copyOf(ids, VIDEO_GROUP_SIZE);
	}

	public String getVideoGroup(int index) {
		return videoGroupIds[index];
	}

	/**
	 * The video transmitter followed by the video group, the order same-PC channels are numbered in.
	 */
	@JsonIgnore
	public String[] getVideoGroupCombinedIds() {
		String[] ids = new String[VIDEO_GROUP_SIZE + 1];
		ids[0] = getVideoId();
		System.arraycopy(videoGroupIds, 0, ids, 1, VIDEO_GROUP_SIZE);
		return ids;
	}

	/**
	 * Number of same-PC channels: the combined ids up to the first empty one.
	 */
	@JsonIgnore
	public int getSamePcTxSize() {
		String[] ids = getVideoGroupCombinedIds();
		int n = 0;
		while (n < ids.length && ids[n] != null && !ids[n].isEmpty())
			n++;
		return n;
	}

	/**
	 * Same-PC channel of txId, or -1.
	 */
	public int indexOfTx(String txId) {
		String[] ids = getVideoGroupCombinedIds();
		for (int i = 0; i < getSamePcTxSize(); i++) {
			if (ids[i].equals(txId))
				return i;
		}
		return -1;
	}

	/**
	 * True when any stream slot names txId.
	 */
	public boolean belongsTo(String txId) {
		for (String id : txIds) {
			if (id != null && id.equals(txId))
				return true;
		}
		return false;
	}
}
