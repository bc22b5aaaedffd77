/*
 * A field spec that cannot be compiled: unknown tag, missing size, unbalanced brackets.
 */
package protocol;

public class ConfigException extends ErrorCode {
	private static final long serialVersionUID = 1L;

	public ConfigException(String message) {
		super(message);
	}
}
