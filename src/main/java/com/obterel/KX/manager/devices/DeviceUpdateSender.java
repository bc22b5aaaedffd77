/*
 * Pushes manager settings to devices as properties (0x214). Built either from explicit values for
 * one device, or from a comma-separated list of setting names: managerPort is the device
 * interface port, VHUB the global VHUB setting (KX transmitters only), and any other name is read
 * from the device itself. Without a device it goes to every powered, managed device. A follow-up
 * task given to send runs once the write succeeded.
 */
package com.obterel.KX.manager.devices;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import app.manager.facade.QueryParams;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;

public class DeviceUpdateSender {
	private static final Logger LOG = Log.getLogger(DeviceUpdateSender.class);
	private final QueryParams values;
	private final String[] names;
	private final DeviceBase2 device;

	public DeviceUpdateSender(QueryParams values, DeviceBase2 device) {
		this.values = values;
		this.names = null;
		this.device = device;
	}

	public DeviceUpdateSender(String names, DeviceBase2 device) {
		this.values = null;
		this.names = names == null ? new String[0] : names.split(",");
		this.device = device;
	}

	public DeviceUpdateSender(String names) {
		this(names, null);
	}

	private QueryParams valuesFor(DeviceBase2 dev) {
		if (values != null)
			return values;
		QueryParams p = new QueryParams();
		for (String n : names) {
			String name = n.trim();
			if (name.equalsIgnoreCase("managerPort"))
				p.put("ManagerPort", Integer.toString(ServerMain.getDeviceInterfacePort()));
			else if (name.equalsIgnoreCase("VHUB")) {
				if (dev instanceof TransmitterDevice && "KX".equalsIgnoreCase(dev.getDevKtype()))
					p.put("VHUB", Integer.toString(ServerMain.getGlobalSettings().getVHUB()));
			} else if (!name.isEmpty())
				dev.getAllowedProperties().collectValues(new String[] { name }, dev, p, null);
		}
		return p;
	}

	private List<DeviceBase2> targets() {
		List<DeviceBase2> list = new ArrayList<DeviceBase2>();
		if (device != null)
			list.add(device);
		else
			for (DeviceBase2 d : ServerMain.getDeviceManager().getAllDevices())
				if (d.isManaged() && d.isPowerOn())
					list.add(d);
		return list;
	}

	public ResultCode send() {
		return send(null);
	}

	/**
	 * Writes to each target; SUCCESS when every write succeeded (or nothing was to be sent),
	 * otherwise the last failure. then runs after a fully successful send.
	 */
	public ResultCode send(Runnable then) {
		ResultCode rc = ResultCode.SUCCESS;
		for (DeviceBase2 dev : targets()) {
			QueryParams p = valuesFor(dev);
			if (p.isEmpty())
				continue;
			ResultCode r = dev.writeProperties(p);
			if (r != ResultCode.SUCCESS) {
				LOG.debug("Update of device {} failed: {}", dev.getId(), r);
				rc = r;
			}
		}
		if (rc == ResultCode.SUCCESS && then != null)
			then.run();
		return rc;
	}

	public void sendDelayed(long delayMs) {
		final Timer timer = new Timer("DeviceUpdateSender");
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					send();
				} finally {
					timer.cancel();
				}
			}
		}, delayMs);
	}
}
