/*
 * Escapes the separator characters of backslash-separated key=value text: a backslash or '=' in a
 * key or value is preceded by a backslash.
 */
package encoding;

public class EscapingSplitter {
	public String escape(String s) {
		if (s == null)
			return null;
		return s.replace("\\", "\\\\").replace("=", "\\=");
	}
}
