/*
 * Holds a ColumnDef validation code and, for truncation, the shortened value.
 */
package app.db;

public class ValidationResult {

	int code;
	Object value;

	public ValidationResult(int code, Object value) {
		this(code);
		this.value = value;
	}

	public ValidationResult(int code) {
		this.code = code;
	}
}
