package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ServerMain;
import java.io.IOException;
import app.net.ConnectionHandler;
import app.net.Packet;
import protocol.AbstractCommand;
import protocol.DeviceHandler;
import protocol.PacketBuilder;
import redundancy.SyncPeerInfo;

public class DeviceInfoCommand extends DeviceHandler {
	
	private static final String DEVICE_INFO_FORMAT = "D4<ipAddr>I2<port>" + 
			"D1<mode>D1<status>D8<peerId>D4<peerIpAddr>I2<peerPort>"+
			"D8<primaryId>D4<primaryIpAddr>S32<groupId>";
	PacketBuilder encoder = AbstractCommand.createMatcher(DEVICE_INFO_FORMAT);
	
	public DeviceInfoCommand(ConnectionHandler connection) {
		super(null, null, connection);
	}
	
	public void sendDeviceInfo() throws IOException {
		SyncPeerInfo info = ServerMain.getAddressInfo(getPeer().getAppConnection().getLocalAddr());
		info.peerPort = (short) ServerMain.getWebConfig().getDeviceInterfacePort();
		Packet packet = encoder.buildPacket(310, new Object[] {info});
		forward(packet);
	}
}
