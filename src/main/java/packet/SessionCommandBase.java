/*
 * Base of the commands that both answer a connected device or peer and are sent to one (version
 * exchange 0x200, peer events 0x406): a ForwardingHandler whose handle(PacketContext) answers the
 * request and whose relay methods reach the peer.
 */
package packet;

import app.net.ConnectionHandler;

import protocol.ForwardingHandler;

public abstract class SessionCommandBase extends ForwardingHandler {

	protected SessionCommandBase(String inputFormat) {
		super(inputFormat);
	}

	protected SessionCommandBase(ConnectionHandler peer) {
		super(peer);
	}

	/**
	 * The request is parsed into an instance of inputClass; outputFormat builds the replies.
	 */
	protected SessionCommandBase(String inputFormat, Class<?> inputClass, String outputFormat, ConnectionHandler peer) {
		super(inputFormat, inputClass, outputFormat, peer);
	}
}
