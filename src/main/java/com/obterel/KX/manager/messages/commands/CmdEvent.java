/*
 * Receives and sends the event command 0x406, which carries a two-byte event type and a parameter
 * string. Incoming events of type 20514, or events from a connection with no connected device, go
 * to the server group and get no reply here. All other events are acknowledged with success and
 * then passed to the device. Outgoing events use the same FORMAT and are either forwarded or sent
 * so the caller waits for a result.
 */
package com.obterel.KX.manager.messages.commands;

import java.io.IOException;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import app.event.BaseEvent;
import app.net.ConnectionHandler;
import app.net.Packet;
import app.net.PacketContext;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import protocol.AbstractCommand;
import protocol.PacketBuilder;
import packet.SessionCommandBase;
import app.net.ConnectedDevice;

public class CmdEvent extends SessionCommandBase {
	public static final int INCOMMAND_ID = 0x406;
	private static final Logger LOG = Log.getLogger(CmdEvent.class);
	private static final String FORMAT = "I2<eventType>S0<params>";
	public int eventType;
	public String params;

	/**
	 * Built from the same FORMAT as incoming packets, so sent and received events share one
	 * layout.
	 */
	PacketBuilder messageFactory = AbstractCommand.createMatcher(FORMAT);

	/**
	 * Only this constructor passes FORMAT to the base class and turns validation off; the peer
	 * constructor does neither.
	 */
	public CmdEvent() {
		super(FORMAT);
		setValidationRequired(false);
	}

	public CmdEvent(ConnectionHandler peer) {
		super(peer);
	}

	@Override
	public Packet handle(PacketContext context) {
		ResultCode result = ResultCode.SUCCESS;
		String remoteAddr = context.getConnection().getRemoteAddr();
		ConnectedDevice dev = (ConnectedDevice) context.getConnectedDevice();
		if (params != null && !params.isEmpty())
			LOG.debug("Received CmdEvent {} with parameter[{}] from {}", BaseEvent.toEventName(eventType), params, remoteAddr);
		else
			LOG.debug("Received CmdEvent {} from {}", BaseEvent.toEventName(eventType), remoteAddr);

		if (eventType == 20514) {
			ServerMain.getServerGroup().onRedundancyCommand(context, eventType, params);
			return null;
		} else if (dev == null) {
			ServerMain.getServerGroup().onRedundancyCommand(context, eventType, params);
			return null;
		}
		// The reply goes out before notifyEvent, and a send failure is only printed, so the device
		// is notified either way.
		Packet response = this.createResponse(context, result);
		try {
			context.getConnection().send(response);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (dev != null) {
			dev.notifyEvent(eventType, params);
		}
		return null;
	}

	public ResultCode sendCmdEvent(int evtId, String evtParams) {
		return sendCmdEvent(evtId, evtParams, false);
	}

	/**
	 * Returns FAIL only when the packet can't be built. Without sync it returns SUCCESS even if
	 * forward throws, because the IOException is only printed.
	 */
	public ResultCode sendCmdEvent(int evtId, String evtParams, boolean sync) {
		Packet p = messageFactory.buildPacket(CmdEvent.INCOMMAND_ID, new Object[] { evtId, evtParams });
		if (p != null) {
			LOG.debug("Send CmdEvent {} with parameter[{}] to {}", BaseEvent.toEventName(evtId), evtParams, getPeer().getAppConnection().getRemoteAddr());
			if (sync) {
				return getResult(p);
			}
			try {
				forward(p);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return ResultCode.SUCCESS;
		}
		return ResultCode.FAIL;
	}

	public ResultCode sendCmdEventSync(int evtId, String evtParams) {
		Packet p = messageFactory.buildPacket(CmdEvent.INCOMMAND_ID, new Object[] { evtId, evtParams });
		if (p != null) {
			LOG.debug("Send CmdEvent {} with parameter[{}] to {}", BaseEvent.toEventName(evtId), evtParams, getPeer().getAppConnection().getRemoteAddr());
			return getResult(p);
		}
		return ResultCode.FAIL;
	}

}
