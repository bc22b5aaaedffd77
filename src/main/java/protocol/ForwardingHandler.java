/*
 * Command handler that also implements Relay by passing every relay call to an owned DeviceHandler
 * built around a peer connection. When a constructor gets a null peer, no delegate is made, and
 * send, match, getResult and forward then do nothing or return null or FAIL.
 */
package protocol;

import app.net.ConnectionHandler;
import app.net.Packet;

import com.obterel.KX.manager.main.ResultCode;

import java.io.IOException;

public class ForwardingHandler extends PacketHandler2 implements Relay {
	/**
	 * Null whenever the handler was built without a peer; getPeer then returns null, and setPeer
	 * makes a delegate around the given peer.
	 */
	protected DeviceHandler delegate;

	public ForwardingHandler() {
		super();
	}

	public ForwardingHandler(final String inputPacketType, final String outputPacketType) {
		super(inputPacketType, outputPacketType);
	}

	public ForwardingHandler(final String inputPacketType, final ProtocolRecord inputMatcher, final String outputPacketType) {
		super(inputPacketType, inputMatcher, outputPacketType);
	}

	public ForwardingHandler(final String inputPacketType, final Class<?> inputFacadeClass, final String outputPacketType) {
		super(inputPacketType, inputFacadeClass, outputPacketType);
	}

	public ForwardingHandler(final String inputPacketType) {
		super(inputPacketType, null);
	}

	public ForwardingHandler(final ConnectionHandler peer) {
		super();
		if (peer != null)
			this.delegate = new DeviceHandler(null, null, peer);
	}

	public ForwardingHandler(final String outputPacketType, final String inputPacketType, final ConnectionHandler peer) {
		// Arguments reach the superclass in the order given, outputPacketType first. The delegate
		// takes its input matcher from inputPacketType and its output matcher from
		// outputPacketType.
		super(outputPacketType, inputPacketType);
		if (peer != null)
			this.delegate = new DeviceHandler(createMatcher(inputPacketType), createMatcher(outputPacketType), peer);
	}

	public ForwardingHandler(final String outputPacketType, final ProtocolRecord inputMatcher, final String inputPacketType, final ConnectionHandler peer) {
		super(outputPacketType, inputMatcher, inputPacketType);
		if (peer != null)
			this.delegate = new DeviceHandler(createMatcher(inputPacketType), createMatcher(outputPacketType), peer);
	}

	public ForwardingHandler(final String outputPacketType, final Class<?> inputFacadeClass, final String inputPacketType, final ConnectionHandler peer) {
		super(outputPacketType, inputFacadeClass, inputPacketType);
		if (peer != null)
			this.delegate = new DeviceHandler(createMatcher(inputPacketType), createMatcher(outputPacketType), peer);
	}

	public ForwardingHandler(final String inputPacketType, final ConnectionHandler peer) {
		super(inputPacketType, null);
		if (peer != null)
			this.delegate = new DeviceHandler(null, createMatcher(inputPacketType), peer);
	}

	@Override
	public void send(final Packet outPacket, final ParserState callback) throws IOException {
		if (this.delegate != null)
			this.delegate.send(outPacket, callback);
	}

	@Override
	public ProtocolRecord match(final Packet inPacket) {
		return this.delegate != null ? this.delegate.match(inPacket) : null;
	}

	@Override
	public ResultCode getResult(final Packet rawPacket) {
		// FAIL here differs from the delegate's DEVICE_NOT_FOUND, so callers can tell a handler
		// with no delegate from one whose delegate has no peer.
		if (this.delegate != null) {
			return this.delegate.getResult(rawPacket);
		}
		return ResultCode.FAIL;
	}

	@Override
	public void forward(final Packet packet) throws IOException {
		if (this.delegate != null) {
			this.delegate.forward(packet);
		}
	}

	@Override
	public ConnectionHandler getPeer() {
		return this.delegate != null ? this.delegate.getPeer() : null;
	}

	@Override
	public void setPeer(final ConnectionHandler peer) {
		if (this.delegate != null)
			this.delegate.setPeer(peer);
		else if (peer != null)
			this.delegate = new DeviceHandler(null, null, peer);
	}

}
