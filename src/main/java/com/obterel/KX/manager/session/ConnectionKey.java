/*
 * Holds one connection record: receiver id, vmcn id, transmitter id, monitor number, connection
 * status and user and object names. getId joins the receiver and vmcn ids into one identifier. The
 * copy constructor duplicates each field.
 */
package com.obterel.KX.manager.session;

import com.obterel.KX.manager.devices.ConnStatus;

public class ConnectionKey {

	public final static String SnapshotDelimiter = new String(new char[] { (char) 0x1e });
	public final static String IDSplit = "_";
	private String _rxId;
	private String _vmcnId;
	private String _txId;
	private int _monitor;
	private ConnStatus _connStatus;
	/**
	 * These three fields are package-private, so other code in this package can read them
	 * directly.
	 */
	String _userId;
	String _userName;
	String _objName;

	/**
	 * All references stay null and the monitor is 0, so getId returns "null_null".
	 */
	public ConnectionKey() {
	}

	public ConnectionKey(String rxId, String vmcnId, String txId, int monitor, short connStatus, String userId, String userName, String objName) {
		this._rxId = rxId;
		this._vmcnId = vmcnId;
		this._txId = txId;
		this._monitor = monitor;
		this._connStatus = new ConnStatus(connStatus);
		this._userId = userId;
		this._userName = userName;
		this._objName = objName;
	}

	public ConnectionKey(ConnectionKey cEntry) {
		this._rxId = cEntry._rxId;
		this._vmcnId = cEntry._vmcnId;
		this._txId = cEntry._txId;
		this._monitor = cEntry._monitor;
		// The copy shares the same ConnStatus instance with the source, so a change made through
		// either key is seen by both.
		this._connStatus = cEntry._connStatus;
		this._userId = cEntry._userId;
		this._userName = cEntry._userName;
		this._objName = cEntry._objName;
	}

	public String getId() {
		// Only the receiver and vmcn ids form the id; for "rx1" and "3" it is "rx1_3". The
		// transmitter and monitor are not part of it.
		return _rxId + IDSplit + _vmcnId;
	}

	public String getRxId() {
		return _rxId;
	}

	public void setRxId(String rxId) {
		this._rxId = rxId;
	}

	public String getVmcnId() {
		return _vmcnId;
	}

	public void setVmcnId(String vmcnId) {
		this._vmcnId = vmcnId;
	}

	public String getTxId() {
		return _txId;
	}

	public void setTxId(String txId) {
		this._txId = txId;
	}

	public int getMonitor() {
		return _monitor;
	}

	public void setMonitor(int monitor) {
		this._monitor = monitor;
	}

	public String getUserId() {
		return _userId;
	}

	public void setUserId(String userId) {
		this._userId = userId;
	}

	public String getUserName() {
		return _userName;
	}

	public void setUserName(String userName) {
		this._userName = userName;
	}

	public String getObjName() {
		return _objName;
	}

	public void setObjName(String objName) {
		this._objName = objName;
	}

}
