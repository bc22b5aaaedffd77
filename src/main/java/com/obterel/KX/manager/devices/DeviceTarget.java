/*
 * A target as the manager keeps it at run time: the stored settings of DeviceInfo plus the
 * transmitter object matched to each stream slot, per-slot disconnect flags, the connection status,
 * the enabled streams, link state (statusExt), the same-PC channel transmitters and per-user marks
 * such as favorite. Subclasses decide how slots are matched (TxMappedDevice, BoundReceiver).
 */
package com.obterel.KX.manager.devices;

import java.util.Date;
import java.util.Random;

import org.codehaus.jackson.annotate.JsonIgnore;

import com.obterel.KX.manager.security.Perm;

public abstract class DeviceTarget extends DeviceInfo {
	/**
	 * Starts at a random value so ids minted in separate runs within one millisecond differ.
	 */
	private static int idSequence = new Random().nextInt();

	protected TransmitterDevice[] txs = new TransmitterDevice[Streams.STREAM_NUMBER];
	private boolean[] txDisconnected = new boolean[Streams.STREAM_NUMBER];
	protected ConnStatus connStatus = new ConnStatus();
	protected byte enabledStreams = (byte) Streams.DEFAULT_ENABLED_STREAMS;
	private short statusExt;
	private boolean favorite;
	private byte activePerm;
	private int samePCOS = -1;
	private String altDesc;
	private String[] targetGroupIds = new String[0];
	private TransmitterDevice[] samePcTxs = new TransmitterDevice[VIDEO_GROUP_SIZE + 1];

	public DeviceTarget(String id, String name, String desc, String devKtype, String locationId, boolean bound,
			byte perm, byte streams, byte video1Select, String videoId, String audioId, String usbId,
			String serialId) {
		super(id, name, desc, devKtype, locationId, perm, streams, video1Select, bound, false, videoId, audioId,
				usbId, serialId);
	}

	/**
	 * From stored settings; a DeviceTarget source also hands over its run-time state.
	 */
	public DeviceTarget(DeviceInfo source) {
		super(source);
		if (source instanceof DeviceTarget) {
			DeviceTarget t = (DeviceTarget) source;
			txs = t.txs.clone();
			txDisconnected = t.txDisconnected.clone();
			connStatus = new ConnStatus(t.getConnStatus());
			enabledStreams = t.enabledStreams;
			statusExt = t.statusExt;
			favorite = t.favorite;
			activePerm = t.activePerm;
			samePCOS = t.samePCOS;
			altDesc = t.altDesc;
			targetGroupIds = t.targetGroupIds.clone();
			samePcTxs = t.samePcTxs.clone();
		}
	}

	/**
	 * The bound target of tx, with tx in every slot.
	 */
	public DeviceTarget(TransmitterDevice tx) {
		super(tx);
		for (int i = 0; i < txs.length; i++)
			txs[i] = tx;
	}

	/**
	 * Sixteen hex digits: the low bits of the clock above a running sequence.
	 */
	public static synchronized String generateId() {
		long nid = (new Date().getTime() << 20) + (idSequence++ & 0xFFFFF);
		return String.format("%016X", nid);
	}

	public abstract DeviceTarget copy();

	public abstract TxRef[] getTargets();

	public abstract void connect();

	public abstract void disconnect();

	@JsonIgnore
	public TransmitterDevice[] getTxMap() {
		return txs;
	}

	public TransmitterDevice getTX(int slot) {
		return txs[slot];
	}

	/**
	 * Puts tx in the slot and makes its id the slot's stored id.
	 */
	public void setTX(int slot, TransmitterDevice tx) {
		txs[slot] = tx;
		txIds[slot] = tx == null ? null : tx.getId();
	}

	/**
	 * Matches tx to the slot without touching the stored id.
	 */
	public void setMatchTx(int slot, TransmitterDevice tx) {
		txs[slot] = tx;
	}

	public boolean matchesTx(TransmitterDevice tx, int slot) {
		return tx != null && txs[slot] == tx;
	}

	@JsonIgnore
	public TransmitterDevice getVideoTX() {
		return txs[Streams.VIDEO];
	}

	public void setTxDisconnected(int slot, boolean disconnected) {
		txDisconnected[slot] = disconnected;
	}

	public boolean isTxDisconnected(int slot) {
		return txDisconnected[slot];
	}

	/**
	 * Sets the flag of every slot that holds the same transmitter as the given slot.
	 */
	public void updateTxBinding(int slot, boolean disconnected) {
		TransmitterDevice tx = txs[slot];
		for (int i = 0; i < txs.length; i++) {
			if (i == slot || (tx != null && txs[i] == tx))
				txDisconnected[i] = disconnected;
		}
	}

	protected void attachTx(TransmitterDevice tx) {
		syncTxStatus(tx);
	}

	/**
	 * Same-PC channel i (0 is the video transmitter) is served by tx.
	 */
	public void bindTxSlot(int channel, TransmitterDevice tx) {
		samePcTxs[channel] = tx;
	}

	@JsonIgnore
	public byte[] getAesKey() {
		TransmitterDevice tx = getVideoTX();
		return tx == null ? null : tx.getAesKey();
	}

	@JsonIgnore
	public ConnStatus getConnStatus() {
		return connStatus;
	}

	public void applyConnStatus(ConnStatus cs) {
		connStatus = cs;
	}

	public void setStatus(ConnStatus cs) {
		applyConnStatus(cs);
	}

	/**
	 * Copies the status of each stream slot tx serves from tx.
	 */
	public void syncTxStatus(TransmitterDevice tx) {
		if (tx == null)
			return;
		ConnStatus txStatus = tx.getConnStatus();
		ConnStatus cs = new ConnStatus(getConnStatus());
		for (int i = 0; i < txs.length; i++) {
			if (txs[i] == tx)
				cs.setStreamStatus(i, txStatus == null ? ConnStatus.POWEROFF : txStatus.getStreamStatus(i));
		}
		connStatus = new ConnStatus(cs.getConnStatus());
	}

	public void updateFrom(TransmitterDevice tx) {
		updateStreams(0x10);
		syncTxStatus(tx);
	}

	/**
	 * With bit 0x10, each slot counts as enabled when its transmitter enables that stream.
	 */
	public void updateStreams(int mask) {
		if ((mask & 0x10) == 0)
			return;
		int streams = 0;
		for (int i = 0; i < txs.length; i++) {
			if (txs[i] != null && (txs[i].getEnabledStreams() & (1 << i)) != 0)
				streams |= 1 << i;
		}
		enabledStreams = (byte) streams;
	}

	@JsonIgnore
	public byte getEnabledStreams() {
		return enabledStreams;
	}

	/**
	 * A rename of the bound transmitter is taken over by its bound target.
	 */
	public void onConfigChanged(int changeFlag) {
		TransmitterDevice tx = txs[Streams.VIDEO];
		if ((changeFlag & 1) != 0 && isBound() && tx != null) {
			setName(tx.getName());
			setDescription(tx.getDescription());
		}
	}

	/**
	 * Bit i is set when the transmitter of slot i is powered.
	 */
	@JsonIgnore
	public byte getPowerOnMask() {
		int mask = 0;
		for (int i = 0; i < txs.length; i++) {
			if (txs[i] != null && txs[i].isPowerOn())
				mask |= 1 << i;
		}
		return (byte) mask;
	}

	public void setStatusExt(short statusExt) {
		this.statusExt = statusExt;
	}

	@JsonIgnore
	public short getTypeNStatusExt() {
		return statusExt;
	}

	/**
	 * The connection status short form with 0x8000 for bound, 0x4000 for multi-view and 0x2000
	 * for favorite targets.
	 */
	@JsonIgnore
	public short getTypeNStatus() {
		return (short) (getConnStatus().toShortForm() | (isBound() ? 0x8000 : 0)
				| (isMultiViewTarget() ? 0x4000 : 0) | (isFavorite() ? 0x2000 : 0));
	}

	@JsonIgnore
	public byte getActivePerm() {
		return activePerm;
	}

	public void setActivePerm(byte activePerm) {
		this.activePerm = activePerm;
	}

	/**
	 * The caller's permission value checked against this target's permission byte, as
	 * DeviceConfig.buildPermission does for VMCN entries.
	 */
	public Perm resolvePerm(byte value) {
		Perm p = new Perm(value);
		p.setPerm(getPerm());
		return p;
	}

	@JsonIgnore
	public boolean isMultiViewTarget() {
		return getSamePCFlag();
	}

	@JsonIgnore
	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public int getSamePCOS() {
		return samePCOS;
	}

	public void setSamePCOS(int os) {
		samePCOS = os;
	}

	/**
	 * The stored streams as the receiver reads them, as DeviceConfig.getAltStreams gives them for
	 * VMCN entries: video 1 selection 1 and 2 drop video 2, 2 and 3 set the cross-video flag.
	 */
	@JsonIgnore
	public byte getAltStreams() {
		Streams s = new Streams(getStreams());
		byte sel = getVideo1Select();
		if (sel == 1 || sel == 2)
			s.setVideo2EnFlag(false);
		if (sel == 2 || sel == 3)
			s.setCrossVideoFlag(true);
		s.setSingleVideoFlag(true);
		return s.getStreams();
	}

	/**
	 * Unless set, "[streams]" followed by the description.
	 */
	@JsonIgnore
	public String getAltDesc() {
		return altDesc != null ? altDesc : "[" + new Streams(getStreams()).getStreamsStr() + "]" + getDescription();
	}

	public void setAltDesc(String altDesc) {
		this.altDesc = altDesc;
	}

	public String[] getTargetGroupIds() {
		return targetGroupIds;
	}

	public void setTargetGroupIds(String[] ids) {
		targetGroupIds = ids == null ? new String[0] : ids;
	}
}
