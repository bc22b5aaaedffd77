/*
 * Handler of the receivers' answers to a multi-view connect (0x250); ForcedFlagCmd takes the
 * answers to the multi-view disconnect (0x252). Answers that no waiting request claimed arrive
 * here through CommandDispatcher.dispatchResponse and are logged with their result code.
 */
package com.obterel.KX.manager.messages.commands;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import app.net.ConnectionEvents;
import app.net.Packet;

import com.obterel.KX.manager.main.ResultCode;

import protocol.PacketHandler2;

public class ConnectMultiViewCommand extends PacketHandler2 {
	private static final Logger LOG = Log.getLogger(ConnectMultiViewCommand.class);
	public static final int INCOMMAND_ID = CMD_CONNECT_MULTIVIEW;

	/** true for the disconnect of a multi-view (ForcedFlagCmd). */
	protected boolean multiView = false;

	public ConnectMultiViewCommand() {
		super();
	}

	@Override
	public ResultCode checkResult(Packet packet, ConnectionEvents sender) {
		ResultCode rc = super.checkResult(packet, sender);
		LOG.debug("Multi-view {} answered {} by {}", multiView ? "disconnect" : "connect", rc,
				sender == null ? null : sender.getRemoteAddr());
		return rc;
	}
}
