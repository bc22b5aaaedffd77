/*
 * Declares the device version command 0x122 and ignores it when it arrives. Its request and
 * response both use FMT_VERSION, mapped onto SyncPeerInfo.
 */
package com.obterel.KX.manager.messages.commands;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import app.net.ConnectionHandler;
import app.net.Packet;
import app.net.PacketContext;
import redundancy.SyncPeerInfo;

public class DeviceVersionCommand extends ExchangeVersionCommand {
	public static final int INCOMMAND_ID = 0x122;
	public static final String FMT_VERSION = "I2<devType>I4<hwVersion>I4<fwVersion>D8<devId>S32<devName>D4<ipAddr>I2<port>D1<mode>D1<status>D8<peerId>D4<peerIpAddr>I2<peerPort>D8<primaryId>D4<primaryIpAddr>S32<groupId>";
	private static final Logger LOG = Log.getLogger(ExchangeVersionCommand.class);

	public DeviceVersionCommand() {
		this(null);
	}

	public DeviceVersionCommand(ConnectionHandler peer) {
		super(FMT_VERSION, SyncPeerInfo.class, FMT_VERSION, peer);
		setValidationRequired(false);
	}

	/**
	 * Returning null sends no reply and leaves the decoded input unused; the inherited version
	 * exchange handling is not run.
	 */
	@Override
	public Packet handle(PacketContext context) {
		return null;
	}
}
