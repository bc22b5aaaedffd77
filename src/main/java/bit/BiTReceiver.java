/*
 * The receiver side of a BiT transmitter, which sends and receives over one connection: a
 * receiver with the transmitter's id, name, location, address and mode, a receiver type code of
 * the same model, and the transmitter's socket. TransmitterDevice keeps one and refreshes its
 * status; DeviceBase2 moves it to a new socket together with the transmitter.
 */
package bit;

import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.devices.TypeCodes;

public class BiTReceiver extends RxDevice {
	private final TransmitterDevice transmitter;

	private BiTReceiver(TransmitterDevice tx) {
		super(tx.getId(), tx.getName(), tx.getDescription(), tx.getLocationId(), tx.getMode(), tx.getIpaddr4(),
				tx.getStatus(), TypeCodes.RECEIVER | (tx.getDeviceType() & 0xFF), tx.getMacAddressStr(), "", "", "");
		this.transmitter = tx;
		this.peer = tx.getPeer();
		setManaged(tx.isManaged());
	}

	public static BiTReceiver create(TransmitterDevice tx) {
		return new BiTReceiver(tx);
	}

	public TransmitterDevice getTransmitter() {
		return transmitter;
	}
}
