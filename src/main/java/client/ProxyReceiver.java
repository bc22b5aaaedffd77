/*
 * A receiver opened on a client proxy by a ticket login (the ticket only authorizes it): it logs in and connects like a receiver
 * under the proxy's id, and the streams it may use are those set in the proxy's status mode (bit
 * n for stream n).
 */
package client;

import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.StreamStatusMask;
import com.obterel.KX.manager.devices.TypeCodes;

public class ProxyReceiver extends RxDevice {
	private final ClientProxy proxy;

	public ProxyReceiver(ClientProxy proxy, String ticket) {
		super(proxy.getId(), proxy.getName(), proxy.getDescription(), proxy.getLocationId(), proxy.getMode(),
				proxy.getIpaddr4(), proxy.getStatus(), TypeCodes.RECEIVER, proxy.getMacAddressStr(), "", "", "");
		this.proxy = proxy;
		this.peer = proxy.getPeer();
		setManaged(proxy.isManaged());
		proxy.addReceiver(this);
	}

	public StreamStatusMask getStreamAccess() {
		StreamStatusMask mask = new StreamStatusMask();
		int mode = proxy.getStatusMode();
		for (int i = 0; i < mask.getStatuses().length; i++)
			if ((mode & (1 << i)) != 0)
				mask.getStatuses()[i] = StreamStatusMask.STATUS_ACTIVE;
		return mask;
	}
}
