/*
 * Error raised while a field spec is compiled, or while a packet is built or parsed against it.
 */
package protocol;

public class ErrorCode extends ProtocolException {
	private static final long serialVersionUID = 1L;

	public ErrorCode(String message) {
		super(message);
	}

	public ErrorCode(Throwable cause, String message) {
		super(cause, message);
	}
}
