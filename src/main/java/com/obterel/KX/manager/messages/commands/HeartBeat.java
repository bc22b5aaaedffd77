/*
 * Carries the heartbeat exchange in both directions. As the receiver, createResponse marks the
 * sending device powered on, records the peer's time for a Group, and echoes the sequence with the
 * local time. As the sender, start runs a HeartBeatTimer whose task calls sendHeartBeat with a
 * rising count, and execute processes the peer's replies. stop cancels the timer and drops it, so
 * the next start builds a fresh timer and task.
 */
package com.obterel.KX.manager.messages.commands;

import app.net.ConnectedDevice;
import app.net.ConnectionEvents;
import app.net.ConnectionHandler;
import app.net.Packet;
import app.net.PacketContext;
import encoding.StringUtils2;
import protocol.ForwardingHandler;
import protocol.PacketBuilder;
import protocol.PacketBuilderFactory;
import protocol.ProtocolException;
import com.obterel.KX.manager.main.ResultCode;
import redundancy.Group;

import java.io.IOException;

/**
 * Heartbeat to the peer end, sent once every 2 seconds
 * 
 */
public class HeartBeat extends ForwardingHandler {
	public static final int INCOMMAND_ID = 0x218;

	public short rc;
	public int sequence;
	public long peerTime;
	private HeartBeatTimer heartBeatTimer = null;
	String timerTag = "";
	
	public static final String FMT_HEARTBEAT = "I4<sequence>I8<peerTime>";

	public static final String FMT_HEARTBEAT_RESP = "R2<rc>I4<sequence>I8<localTime>";

	PacketBuilder requestCodec = PacketBuilderFactory.createMatcher(FMT_HEARTBEAT);
	PacketBuilder responseCodec = PacketBuilderFactory.createMatcher(FMT_HEARTBEAT_RESP);

	public HeartBeat() {
		this(null);
	}
	public HeartBeat(ConnectionHandler handler) {
		super(FMT_HEARTBEAT, null, handler);
		setValidationRequired(false);
	}

	 public static final long year2000Seconds = 946684800L;
	 static long getLocalTime() {
		// Returns seconds since 2000 plus the returned offset; for example, currentTimeMillis
		// 946684805000 gives 5 plus the offset.
		return  System.currentTimeMillis() / 1000 - year2000Seconds + StringUtils2.getTimeOffset();		
	 }
	 
	 private void updateDevice(ConnectedDevice dev)
	 {
		if (dev != null) {			
			dev.setPowerOn(true);	
			// peerTime comes from the last parsed request, so a Group's remote access time follows
			// the peer's clock.
			if( dev instanceof Group)
			{
				((Group)dev).setLastAccessRemoteTime(peerTime);
			}
		}	 
	 }
	@Override
	public Packet createResponse(PacketContext ctx) {
		updateDevice(ctx.getConnectedDevice()); 
		return responseCodec
				.build(ctx.getResponseCmd(), ResultCode.SUCCESS.getValue(), this.sequence, getLocalTime() );
	}

	ResultCode sendHeartBeat(int count) throws IOException {
		// The count becomes the sequence field, which the peer echoes back.
		Packet pctForward = requestCodec.build(INCOMMAND_ID, count, getLocalTime());
		if (pctForward != null) {
			forward(pctForward);
		} else {
			return ResultCode.FAIL;
		}
		return ResultCode.SUCCESS;
	}

	@Override
	public ResultCode execute(Packet pct, ConnectionEvents connEvents) {
		try {
			// If parsing throws, the device is not updated, but SUCCESS is still returned.
			responseCodec.parse(pct);
			updateDevice(connEvents.getConnectedDevice());
		} catch (ProtocolException e) {
			e.printStackTrace();
		}
		return ResultCode.SUCCESS;
	}

	public void start() {
		if (heartBeatTimer == null) {
			heartBeatTimer = new HeartBeatTimer(this);
		}
		heartBeatTimer.start();
	}

	public void stop() {
		if (heartBeatTimer != null)
			heartBeatTimer.stop();
		// Cleared because a cancelled Timer cannot be reused, so the next start gets a new timer
		// and task.
		heartBeatTimer = null;
	}

}
