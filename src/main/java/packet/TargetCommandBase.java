/*
 * Base of the session-validated queries a receiver or an SDK client sends about targets and
 * receivers (0x310, 0x316, 0x31A, ...): the request is parsed into the command's own public fields
 * (sessionId first of all), the session is checked, and handle(PacketContext) builds or sends the
 * reply.
 */
package packet;

import protocol.PacketHandler2;

public abstract class TargetCommandBase extends PacketHandler2 {

	/**
	 * A request format and no reply format (the reply is built by hand).
	 */
	protected TargetCommandBase(String inputFormat) {
		super(inputFormat);
	}

	protected TargetCommandBase(String inputFormat, String outputFormat) {
		super(inputFormat, outputFormat);
	}
}
