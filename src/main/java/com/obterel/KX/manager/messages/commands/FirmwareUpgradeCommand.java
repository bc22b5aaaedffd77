/*
 * Sends a firmware image held in memory to a device (CMD_UPGRADE_DEVICE 0x234) in the layout of
 * the connection's upgrade queue: 1024-byte chunks as I2<sequence>V2<data>, the first starting with
 * the 4-byte total length, 0x8000 marking the last. The device answers no chunk; the progress is
 * reported to the device object as the chunks leave, and the device reboots into the new firmware.
 */
package com.obterel.KX.manager.messages.commands;

import java.io.IOException;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import app.net.Packet;

import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.main.ResultCode;

import protocol.DeviceHandler;
import protocol.PacketBuilder;
import protocol.PacketSender;
import protocol.SequenceCounter;

public class FirmwareUpgradeCommand extends DeviceHandler implements PacketSender {
	private static final Logger LOG = Log.getLogger(FirmwareUpgradeCommand.class);
	private final DeviceBase2 device;
	private final SequenceCounter counter = new SequenceCounter();
	private int lastProgress = -1;

	public FirmwareUpgradeCommand(DeviceBase2 device) {
		super(null, null, device.getPeer());
		this.device = device;
	}

	public ResultCode sendUpgrade(String name, byte[] content, int length) {
		LOG.debug("Upgrading device {} with {} ({} bytes)", device.getId(), name, length);
		ResultCode rc = PacketBuilder.sendData(this, CMD_UPGRADE_DEVICE, content, 0, length, null);
		if (rc == ResultCode.SUCCESS)
			device.updateUpgradeProgress(2, length, length, 0);
		else
			device.setUpgradeFail(rc);
		return rc;
	}

	/**
	 * Forwards one chunk and reports the bytes sent so far whenever the percentage changes.
	 */
	@Override
	public ResultCode sendPacket(Packet packet, int sequence, long offset, int index, long total) throws IOException {
		if (getPeer() == null)
			return ResultCode.DEVICE_NOT_FOUND;
		forward(packet);
		long done = counter.isLast(sequence) ? total : offset + counter.getChunkSize();
		int progress = total > 0 ? (int) (100 * done / total) : 100;
		if (progress != lastProgress) {
			device.startUpgradeStep((int) done, (int) total);
			lastProgress = progress;
		}
		return ResultCode.SUCCESS;
	}

	@Override
	public SequenceCounter getPacketAttr() {
		return counter;
	}
}
