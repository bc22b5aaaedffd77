/*
 * Entry point for command classes that keep a stand-alone PacketBuilder, compiled the same way as
 * AbstractCommand.createMatcher.
 */
package protocol;

public final class PacketBuilderFactory {
	private PacketBuilderFactory() {
	}

	public static PacketBuilder createMatcher(String spec) {
		return AbstractCommand.createMatcher(spec);
	}
}
