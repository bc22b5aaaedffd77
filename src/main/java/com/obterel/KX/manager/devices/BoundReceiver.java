/*
 * Models a receiver-side target whose name, description, location, enabled streams and connection
 * status follow the transmitter in its TX slot 1. Until applyConnStatus is called, getConnStatus
 * works out the status from that transmitter on every read; after that call, the stored status is
 * returned as it was set. setMatchTx fills the match slots for one transmitter, and copy,
 * getTargets, connect and disconnect expose the binding through the DeviceTarget contract.
 */
package com.obterel.KX.manager.devices;

import org.codehaus.jackson.annotate.JsonIgnore;

import util.StringUtil;

public class BoundReceiver extends DeviceTarget {
	/**
	 * While true, status is taken from the bound transmitter; applyConnStatus sets it to false,
	 * and nothing here sets it back.
	 */
	private boolean statusOverridden = true;

	public BoundReceiver(TransmitterDevice tx) {
		super(tx);
	}

	public BoundReceiver(DeviceInfo deviceInfo) {
		super(deviceInfo);
	}

	public BoundReceiver(BoundReceiver src) {
		super(src);
	}

	public void copyFrom(TransmitterDevice tx) {
		setName(tx.getName());
		setDescription(tx.getDescription());
		setLocationId(tx.getLocationId());
		return;
	}

	@JsonIgnore
	public TransmitterDevice getBoundTX() {
		TransmitterDevice device = getTX(1);
		return device;
	}

	/**
	 * Returns 64 when no transmitter is bound.
	 */
	public int getBoundTXStatus() {
		TransmitterDevice txBoundTo = getBoundTX();
		return (txBoundTo != null ? txBoundTo.getStatus() : 64);
	}

	@Override
	public void applyConnStatus(ConnStatus cs) {
		//set the flag so this instance will use its own status and no longer calc status based on the transmitter it's bound to
		statusOverridden = false;
		connStatus = cs;
		return;
	}
	/**
	 * Writes the derived value into connStatus, so the field holds the last value read; with no
	 * bound transmitter the result is CONN_POWEROFF.
	 */
	@JsonIgnore
	@Override
	public ConnStatus getConnStatus() {
		if (statusOverridden) {
			TransmitterDevice bound = getBoundTX();
			if (bound == null) {
				connStatus = ConnStatus.CONN_POWEROFF;
			} else{
				connStatus = bound.getConnStatus();
			}
			return connStatus;
		}
		return connStatus;
	}
	/**
	 * Does nothing here; status reaches this target through getConnStatus instead.
	 */
	@Override
	public void syncTxStatus(TransmitterDevice tx) {
		return;
	}

	/**
	 * Bit 0x10 of mask decides whether enabled streams are copied; name, description and location
	 * are copied whenever a transmitter is bound.
	 */
	@Override
	public void updateStreams(int mask) {
		TransmitterDevice txBoundTo = getBoundTX();
		if (txBoundTo != null) {
			if ((mask & 0x10) != 0) {
				enabledStreams = txBoundTo.getEnabledStreams();
			}
			copyFrom(txBoundTo);
		}
		return;
	}

	@Override
	public void connect() {
		updateTxBinding(0, false);
		return;
	}
	@Override
	public void disconnect() {
		updateTxBinding(0, true);
		return;
	}

	/**
	 * Slot 0 always takes tx. Slots 1 to 5 are then walked in order: an empty id clears its match,
	 * a matching id takes tx, and the first different id ends the walk. With ids "A", "", "B" in
	 * slots 1 to 3 and tx "A", slot 1 is set, slot 2 is cleared, and slots 3 to 5 are left
	 * unchanged.
	 */
	public void setMatchTx(TransmitterDevice tx) {
		setMatchTx(0, tx);
		if (tx == null) {
			return;
		}
		for (int i=1;i<6;++i) {
			if (StringUtil.isEmpty(txIds[i])) {
				setMatchTx(i, null);
				continue;
			} else {
				if (txIds[i].equals(tx.getId())) {
					setMatchTx(i, tx);
				} else {
					return;
				}
			}
		}
		return;
	}

	@Override
	public DeviceTarget copy() {
		return new BoundReceiver(this);
	}

	/**
	 * Always returns exactly one reference, which wraps null when nothing is bound.
	 */
	@Override
	public TxRef[] getTargets() {
		TxRef ref = new TxRef(getBoundTX(), 62);
		return new TxRef[] {ref};
	}
}
