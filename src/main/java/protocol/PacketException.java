/*
 * A packet whose bytes do not fit its field spec, e.g. data shorter than the fields need.
 */
package protocol;

public class PacketException extends ErrorCode {
	private static final long serialVersionUID = 1L;

	public PacketException(String message) {
		super(message);
	}

	public PacketException(Throwable cause, String message) {
		super(cause, message);
	}
}
