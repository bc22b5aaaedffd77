/*
 * Root of the protocol errors. Unchecked, because builders are created and used in field
 * initialisers and constructors that declare no exceptions.
 */
package protocol;

public class ProtocolException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ProtocolException(String message) {
		super(message);
	}

	public ProtocolException(Throwable cause, String message) {
		super(message, cause);
	}
}
