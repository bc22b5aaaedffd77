/*
 * Serves and pushes a device's workspace list. As an incoming handler for command 0x336,
 * createResponse resolves a user from the session unless the type is 4, then asks the connected
 * device for the list under that user. It prefixes a four-byte header and sends the result itself
 * through PacketBuilder.sendData with the request's response command. Built with a peer,
 * sendWorkspaceData pushes a list the caller supplies as command 823 with the same header. A
 * failed send is only logged in either case.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import app.net.AcceptedConnection;
import app.net.ConnectionHandler;
import app.net.Packet;
import app.net.PacketContext;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import protocol.ForwardingHandler;
import protocol.PacketBuilder;
import protocol.PacketHandler;
import app.user.User;

public class WorkspaceListGetCmd extends ForwardingHandler
{
	private static final Logger LOG = Log.getLogger(WorkspaceListGetCmd.class);
	
	public static final int INCOMMAND_ID = 0x336;
	
	public static final String FMT_GET_WORKSPACE_LIST = "D1" + "<type>"+ "X3" + "S32" + "<sessionId>";
	
	public byte type;
	public String sessionId;

	/**
	 * Used when handling incoming packets. The peer constructor is for pushing data with
	 * sendWorkspaceData.
	 */
	public WorkspaceListGetCmd() {
		super(FMT_GET_WORKSPACE_LIST);
	}

	public WorkspaceListGetCmd(ConnectionHandler peer) {
		super(FMT_GET_WORKSPACE_LIST, null, peer);
	}

	@Override
	public Packet createResponse(PacketContext context) {
		
		AcceptedConnection conn = ((AcceptedConnection) context.getConnection());

		// Type 4 skips the session lookup and uses this fixed user name.
		String userName = "1";


		if (type !=  0x4 ) {
			User userData = ServerMain.getSessionManager().getLoginUserBySessionId(sessionId);
			// An unknown session is answered with USER_NOT_EXIST, and no list is sent.
			if (userData == null) {
				return (new Packet(context.getRawPacket(),
						ResultCode.USER_NOT_EXIST.getValue()));
			}

			userName = userData.getId();
		}

		// The cast assumes the connected device is a DeviceBase2.
		byte[] listCmd = ((DeviceBase2) context.getConnectedDevice())
				.getWorkspaceList(userName, type);

		// 4-byte header: type followed by three zero bytes
		byte[] data = new byte[4 + listCmd.length];
		data[0] = (byte) (type & 0xff);
		data[1] = (byte) 0;
		data[2] = (byte) 0;
		data[3] = (byte) 0;
		System.arraycopy(listCmd, 0, data, 4, listCmd.length);

		// The reply is sent here, so returning null below stops a second reply. For example, a
		// 10-byte list goes out as 14 bytes.
		if (PacketBuilder.sendData(new PacketHandler(this, getConnection()),
				context.getResponseCmd(), data, 0, data.length, null) != ResultCode.SUCCESS) {
			LOG.debug("CmdWorkSpaceGetList_336 $$$ ip={} Process failed", conn.getRemoteAddr());
		}
		
		return null;
	}

	/**
	 * Builds the same four-byte header as createResponse but always sends command 823, with no
	 * session check.
	 */
	public void sendWorkspaceData(int type, byte[] listCmd) {
		byte[] data = new byte[4 + listCmd.length];
		data[0] = (byte) (type & 0xff);
		data[1] = (byte) 0;
		data[2] = (byte) 0;
		data[3] = (byte) 0;
		System.arraycopy(listCmd, 0, data, 4, listCmd.length);
		
		if (PacketBuilder.sendData(new PacketHandler(this, getConnection()), 823, data, 0,
				data.length, null) != ResultCode.SUCCESS) {
			LOG.debug("CmdWorkSpaceGetList_336: sendUserDeviceData failed: {}", getConnection().getRemoteAddr());
		} else {
			LOG.debug("CmdWorkSpaceGetList_336: sendUserDeviceData successfully: {}", getConnection().getRemoteAddr());
		}
	}
}
