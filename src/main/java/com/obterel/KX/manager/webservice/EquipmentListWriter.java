/*
 * Builds the CSV equipment list download by querying the manager for managed RX and TX devices
 * only when the response body is written. It then emits up to two sections, user stations first
 * and transmitters second, each with its own header rows. The session value captured at
 * construction is reused for both queries.
 */
package com.obterel.KX.manager.webservice;

import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.main.ManagerException;
import app.devicedb.ServiceException;

import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.core.StreamingOutput;

/**
 * Used to stream equipment list information. Streams in .csv format in order
 * with RX devices first then TX devices, taken from the managed devices queries.
 */
class EquipmentListWriter implements StreamingOutput {
	final String token;
	final DeviceResource resource;

	EquipmentListWriter(DeviceResource resource, String token) {
		this.resource = resource;
		this.token = token;
	}

	/**
	 * Quotes a CSV field when it contains a comma, quote or line break.
	 */
	private static String csvField(Object value) {
		String s = String.valueOf(value);
		if (s.indexOf(',') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0)
			return "\"" + s.replace("\"", "\"\"") + "\"";
		return s;
	}

	/**
	 * Writes out a given array of devices to a section using the given header name.
	 */
	private void writeSection(OutputStream stream, String header, DeviceBase2[] devs) throws IOException {
		// Each section starts with a title row padded with four commas to the five-column width,
		// then a row of column names. Each device row ends with Y when its status is nonzero,
		// otherwise N.
		stream.write((header + ",,,,\nId,Name,Description,Ip,Existing\n").getBytes());

		for (DeviceBase2 dev : devs) {
			stream.write(String.format("%s,%s,%s,%s,%s\n", dev.getId(), csvField(dev.getName()),
					csvField(dev.getDescription()), dev.getIpaddr4(), dev.getStatus() != 0 ? "Y" : "N")
					.getBytes("UTF-8"));
		}
	}

	@Override
	public void write(OutputStream stream) throws IOException {
		RxDevice[] rxs = null;
		TransmitterDevice[] txs = null;
		
		// Both queries share one try block, so if the RX query throws, the TX query is skipped. An
		// exception only prints its trace, and any array left null is omitted from the output,
		// which can leave the file empty.
		try {
			rxs = DeviceResource.getManager().getClients(token, false, false);
			txs = DeviceResource.getManager().getTransmittersFiltered(token, false);
		} catch (ServiceException e) {
			e.printStackTrace();
		} catch (ManagerException e) {
			e.printStackTrace();
		}

		// Write out RXs
		if (rxs != null) {
			writeSection(stream, "User Stations", rxs);
		}

		// Write out TXs
		if (txs != null) {
			// A blank line separates the two sections only when both are present.
			if (rxs != null)
				stream.write("\n".getBytes());

			writeSection(stream, "Transmitters", txs);
		}
	}
}
