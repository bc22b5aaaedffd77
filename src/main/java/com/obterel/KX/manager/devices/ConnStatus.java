/*
 * Holds the states of six device streams and a display status derived from them. Stream 1 is
 * video, 2 audio, 3 USB and 4 serial. A 12-bit short form packs those four streams at three bits
 * each, which matches the MASK constants. Methods that replace or merge streams recompute the
 * display status afterwards.
 */
package com.obterel.KX.manager.devices;

public class ConnStatus {
	private byte[] _connStatus = new byte[6];
	public static final byte AVAILABLE = (byte) 0x0;
	public static final byte VIEWONLY = (byte) 0x1;
	public static final byte SHARE = 0x2;
	public static final byte OCCUPY = 0x3;
	public static final byte EXCLUSIVE = 0x4;
	public static final byte POWEROFF = 0x7;
	
	public static final ConnStatus CONN_AVAILABLE = new ConnStatus().setSameStatusToAllStreams(AVAILABLE);
	/**
	 * The default constructor leaves all six streams at POWEROFF.
	 */
	public static final ConnStatus CONN_POWEROFF = new ConnStatus();

	public static final int MASK_VIDEO = 0x0007;
	public static final int MASK_AUDIO = 0x0038;
	public static final int MASK_USB = 0x01C0;
	public static final int MASK_SERIAL = 0x0E00;

	private byte mDisplayStatus;
	private boolean mIsPeripheralStatus;

	public ConnStatus() {
		for (int i = 0; i < 6; ++i)
			_connStatus[i] = POWEROFF;
		updateDisplayStatus();
	}

	public ConnStatus(int status) {
		this.fromShortForm(status);
	}

	public ConnStatus(byte[] status) {
		this.setConnStatus(status);
	}
	
	public ConnStatus(ConnStatus conn)
	{
		for (int i = 0; i < 6; ++i)
			_connStatus[i] = conn.getStreamStatus(i);
		updateDisplayStatus();
	}
	 
	public ConnStatus setSameStatusToAllStreams(byte status) {
		for (int i = 0; i < 6; ++i)
			_connStatus[i] = status;
		updateDisplayStatus();
		return this;
	}
	
	public boolean isPowerOn(int stream) {
		return getStreamStatus(stream) != POWEROFF;
	}
	
	public byte getStreamStatus(int index) {
		return _connStatus[index];
	}

	/**
	 * Does not recompute the display status, so getDisplayStatus keeps its old value until a
	 * recomputing method runs.
	 */
	public void setStreamStatus(int index, byte status) {
		_connStatus[index] = status;
	}

	public byte[] getConnStatus() {
		return _connStatus;
	}

	public void setConnStatus(byte[] status) {
		_connStatus = status;
		updateDisplayStatus();
	}

	/**
	 * Stream i takes bits (i-1)*3 to (i-1)*3+2 for i from 1 to 4; stream 0 copies stream 1 and
	 * stream 5 becomes POWEROFF. Example: 10 (binary 001 010) gives video 2, audio 1, USB and
	 * serial 0.
	 */
	public void fromShortForm(int status) {
		for (int i = 1; i < 5; i++) {
			_connStatus[i] = (byte) ((status >> (i - 1) * 3) & 0x7);
		}
		_connStatus[0] = _connStatus[1];
		_connStatus[5] = POWEROFF;
		updateDisplayStatus();
	}

	/**
	 * Packs only streams 1 to 4, so streams 0 and 5 are lost; the example above packs back to 2 |
	 * 1 << 3 = 10.
	 */
	public int toShortForm() {
		short ret = 0;
		for (int i = 1; i < 5; i++) {
			ret |= this.getConnStatus()[i] << (i - 1) * 3;
		}
		return ret;
	}
	
	public int[] getStatusValues() {
		int[] ret = new int[_connStatus.length];
		for(int i = 0; i < _connStatus.length; i++) {
			ret[i] = _connStatus[i];
		}
		return ret;
	}
	
	public byte getVideoStatus() {
		return getStreamStatus(1);
	}

	public byte getAudioStatus() {
		return getStreamStatus(2);
	}

	public byte getSerialStatus() {
		return getStreamStatus(4);
	}

	public byte getUsbStatus() {
		return getStreamStatus(3);
	}

	public void combineConnStatus(ConnStatus stat) {
		for (int i = 0; i < 6; ++i) {
			byte st1 = getStreamStatus(i);
			byte st2 = stat.getStreamStatus(i);
			byte st = combineSingleStream(st1, st2);
			setStreamStatus(i, st);
		}
		updateDisplayStatus();
	}

	/**
	 * This overloads Object.equals rather than overriding it, so collections do not use it.
	 */
	public boolean equals(ConnStatus stat) {
		for (int i = 0; i < 6; ++i) {
			if (_connStatus[i] != stat.getStreamStatus(i))
				return false;
		}
		return true;
	}

	public static Streams modeToStreams(ConnStatus mode) {
		Streams ret = new Streams();
		ret.setVideoEnFlag(isConnected(mode.getVideoStatus()));
		ret.setAudioEnFlag(isConnected(mode.getAudioStatus()));
		ret.setUSBEnFlag(isConnected(mode.getUsbStatus()));
		ret.setRSEnFlag(isConnected(mode.getSerialStatus()));
		return ret;
	}

	public static boolean isConnected(byte stat) {
		return stat >= VIEWONLY && stat <= EXCLUSIVE;
	}

	public boolean isConnected() {
		for (int i = 0; i < 6; ++i) {
			if (isConnected(_connStatus[i]))
				return true;
		}
		return false;
	}

	/**
	 * EXCLUSIVE ranks highest, then a connected state over an unconnected one, then OCCUPY over
	 * SHARE over VIEWONLY. Example: old SHARE with adv VIEWONLY gives SHARE, and old AVAILABLE
	 * with adv POWEROFF gives POWEROFF.
	 */
	public static byte combineSingleStream(byte old, byte adv) {
		if (old == ConnStatus.EXCLUSIVE || adv == ConnStatus.EXCLUSIVE)
			return ConnStatus.EXCLUSIVE;
		if (!ConnStatus.isConnected(old))
			return adv;
		if (!ConnStatus.isConnected(adv))
			return old;
		if (old == ConnStatus.VIEWONLY)
			return adv;
		if (adv == ConnStatus.VIEWONLY)
			return old;
		if (old == ConnStatus.SHARE)
			return adv;
		if (adv == ConnStatus.SHARE)
			return old;
		return adv;
	}

	/**
	 * Starts from video and rises to any higher audio, USB or serial value below POWEROFF,
	 * flagging that a peripheral set it; video 1 with USB 3 gives 3 with the flag set.
	 */
	private void updateDisplayStatus() {
		mIsPeripheralStatus = false;
		byte displayStatus = _connStatus[1];
		for (int i = 2; i < 5; ++i) {
			byte stat = _connStatus[i];
			if (stat > displayStatus && stat < ConnStatus.POWEROFF) {
				displayStatus = stat;
				mIsPeripheralStatus = true;
			}
		}
		mDisplayStatus = displayStatus;
	}
	
	public byte getDisplayStatus() {
		return mDisplayStatus;
	}

	public boolean isPeripheral() {
		return mIsPeripheralStatus;
	}

	/**
	 * A child status replaces this stream's status only when it is higher and below POWEROFF.
	 */
	public void combineChildConnStatus(ConnStatus childConnStatus) {
		for (int i = 0; i < 6; ++i) {
			byte childStatus = childConnStatus._connStatus[i];
			if (childStatus > _connStatus[i] && childStatus < ConnStatus.POWEROFF) {
				_connStatus[i] = childStatus;
			}
		}
		updateDisplayStatus();
	}
}
