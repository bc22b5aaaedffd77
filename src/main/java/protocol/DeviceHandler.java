/*
 * Relay that talks to one peer connection. send registers a MatchCallback for asynchronous
 * replies, match and getResult send and block for one reply, and forward sends without waiting.
 * Every method checks for a null peer first and then does nothing or returns null or
 * DEVICE_NOT_FOUND.
 */
package protocol;

import app.net.ConnectionHandler;
import app.net.Packet;

import com.obterel.KX.manager.main.ResultCode;

import java.io.IOException;

public class DeviceHandler extends AbstractCommand implements Relay {
	private ConnectionHandler peer;

	protected DeviceHandler(final PacketBuilder inputPacketType, final PacketBuilder outputPacketType, final ConnectionHandler peer) {
		super(inputPacketType, outputPacketType);
		this.peer = peer;
	}

	DeviceHandler() {
		super();
	}

	DeviceHandler(final String inputPacketType, final ProtocolRecord inputMatcher, final String outputPacketType) {
		super(inputPacketType, inputMatcher, outputPacketType);
	}

	protected DeviceHandler(final String inputPacketType, final Class<?> inputFacadeClass, final String outputPacketType) {
		super(inputPacketType, inputFacadeClass, outputPacketType);
	}

	@Override
	// send asynchronously
	public void send(final Packet outPacket, final ParserState callback) throws IOException {
		if (this.peer == null)
			return;
		this.peer.sendAsync(outPacket, new MatchCallback(this, outPacket, callback));
	}

	@Override
	// send synchronously
	public ProtocolRecord match(final Packet outPacket) {
		if (this.peer == null)
			return null;

		Packet inPacket = null;
		try {
			// An IOException is only printed; inPacket stays null, so the caller sees null just as
			// when no reply arrives.
			inPacket = this.peer.sendAndWait(outPacket);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (inPacket == null) {
			return null;
		}

		try {
			// The reply is consumed even without an input matcher; the ErrorCode thrown then is
			// caught below and yields null.
			if (this.inputMatcher == null) {
				throw new ErrorCode("InputMatcher doesn't exist.");
			}
			return this.inputMatcher.match(inPacket);
		} catch (final ErrorCode error) {
			error.printStackTrace();
			return null;
		}
	}

	@Override
	public ResultCode getResult(final Packet outPacket) {
		if (this.peer == null) {
			return ResultCode.DEVICE_NOT_FOUND;
		}

		Packet inPacket = null;
		try {
			// Failures map to distinct codes: a send error gives SEND_DATA_FAIL, no reply gives
			// NO_RESPONSE, and otherwise the reply's own result code is returned.
			inPacket = this.peer.sendAndWait(outPacket);
		} catch (IOException e1) {
			e1.printStackTrace();
			return ResultCode.SEND_DATA_FAIL;
		}
		if (inPacket == null) {
			return ResultCode.NO_RESPONSE;
		}

		return inPacket.getRC();
	}

	@Override
	public void forward(final Packet outPacket) throws IOException {
		if (this.peer != null)
			this.peer.send(outPacket);
	}

	@Override
	public ConnectionHandler getPeer() {
		return this.peer;
	}

	@Override
	public void setPeer(ConnectionHandler peer) {
		this.peer = peer;
	}

}
