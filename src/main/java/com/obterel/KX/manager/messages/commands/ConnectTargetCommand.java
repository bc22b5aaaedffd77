/*
 * Asks a receiver to connect a target (CMD_CONNECT_TARGET 0x238) and waits for its result code
 * (0x239). The request carries the location (video server type), the access mode as action
 * source, the per-stream options, the streams and connection flags, the target record in the
 * layout of the target list (0x307), the session id and the user name. The receiver then sets up
 * the streams and reports them with 0x126.
 */
package com.obterel.KX.manager.messages.commands;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import app.net.ConnectionHandler;
import app.net.Packet;

import com.obterel.KX.manager.devices.AccessMode;
import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.devices.DeviceProperties;
import com.obterel.KX.manager.devices.DeviceTarget;
import com.obterel.KX.manager.main.ResultCode;

import app.vm.DeviceConfig;
import protocol.AbstractCommand;
import protocol.DeviceHandler;
import protocol.PacketBuilder;

public class ConnectTargetCommand extends DeviceHandler {
	private static final Logger LOG = Log.getLogger(ConnectTargetCommand.class);

	static final String FMT_TARGET = "D8<idBytes>S32<name>D1<activePerm>D1<altStreams>I2<typeNStatus>"
			+ "A5<txMap>[D8<idBytes>D4<ipAddrBytes>]S64<altDesc>";

	static final String FMT_CONNECT_TARGET = "D1<videoServerType>D1<screenNo>D1<mrMode>D1<mrWorkspaceID>"
			+ "D1<actionSource>D1<videoOpt>D1<audioOpt>D1<usbOpt>X4D1<connStreams>D1<connMode>"
			+ "O1<target>[" + FMT_TARGET + "]S32<sessionId>S32<username>";

	private final PacketBuilder connectRequest = AbstractCommand.createMatcher(FMT_CONNECT_TARGET);

	public ConnectTargetCommand(ConnectionHandler peer) {
		super(null, null, peer);
	}

	public ResultCode connectTarget(DeviceProperties props, DeviceTarget target) {
		return request(props, target, (byte) 0, (byte) 0, (byte) 0, props.getDescription());
	}

	/**
	 * Connect with per-stream options (multi-resolution receivers).
	 */
	public ResultCode requestTarget4MR(DeviceProperties props, DeviceTarget target, byte video, byte audio, byte usb) {
		return request(props, target, video, audio, usb, props.getDescription());
	}

	public ResultCode connectVmcn(DeviceProperties props, DeviceConfig config, byte video, byte audio, byte usb) {
		return request(props, config, video, audio, usb, props.getDescription());
	}

	/**
	 * target is any record with the fields of FMT_TARGET (a DeviceTarget or a DeviceConfig).
	 */
	ResultCode request(DeviceProperties props, Object target, byte video, byte audio, byte usb, String sessionId) {
		Integer location = props.getLocationId();
		byte actionSource = AccessMode.encode(props.getAccessMode());
		if (location != null && location == 1)
			actionSource |= 0x80;
		Byte streams = props.getModeValue();
		Byte flags = props.getFlags() != null ? props.getFlags() : DeviceManager.FLAG_32;
		Packet packet = connectRequest.build(CMD_CONNECT_TARGET, location == null ? 0 : location.intValue(), 0, 0, 0,
				actionSource, video, audio, usb, streams == null ? 0 : streams.byteValue(), flags.byteValue(), target,
				sessionId, props.getName());
		if (packet == null)
			return ResultCode.FAIL;
		LOG.debug("Connect target 0x{}: streams=0x{} session={}", Integer.toHexString(CMD_CONNECT_TARGET),
				Integer.toHexString(streams == null ? 0 : streams & 0xFF), sessionId);
		return send(packet);
	}

	/**
	 * Sends the request and waits for the receiver's result code.
	 */
	public ResultCode send(Packet packet) {
		return getResult(packet);
	}
}
