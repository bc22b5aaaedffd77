/*
 * Compiles the packet formats of the server-to-server commands, the same way as
 * AbstractCommand.createMatcher.
 */
package protocol;

public final class PacketFormats {
	private PacketFormats() {
	}

	public static PacketBuilder createMatcher(String spec) {
		return AbstractCommand.createMatcher(spec);
	}
}
