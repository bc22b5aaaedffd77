/*
 * A writable scalar (or the value checker of a writable column). validate returns an SNMP error
 * status for a new value and write stores it; ScalarChangeListener calls validate in the prepare
 * phase of a SET and apply after the commit. The check helpers test a value against a set, a
 * range such as "0..10000" or a string length range such as "1..32".
 */
package app.snmp;

import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Variable;

public abstract class ValueHandler extends Scalar {

	public int validate(Variable key, Variable var) {
		return SnmpConstants.SNMP_ERROR_SUCCESS;
	}

	public abstract void write(Variable key, Variable var);

	/**
	 * Stores the committed value of a SET.
	 */
	public void apply(Variable oldVar, Variable newVar) {
		write(oldVar, newVar);
	}

	public boolean checkIntSet(int value, int[] values) {
		if (values == null)
			return false;
		for (int v : values)
			if (v == value)
				return true;
		return false;
	}

	public boolean checkIntRange(int value, String range) {
		int[] r = parseRange(range);
		return r != null && value >= r[0] && value <= r[1];
	}

	public boolean checkStringRange(String value, String range) {
		int[] r = parseRange(range);
		return value != null && r != null && value.length() >= r[0] && value.length() <= r[1];
	}

	public int toResult(boolean success) {
		return success ? SnmpConstants.SNMP_ERROR_SUCCESS : SnmpConstants.SNMP_ERROR_WRONG_VALUE;
	}

	/**
	 * "min..max" as {min, max}, or null when the text is no range.
	 */
	static int[] parseRange(String range) {
		if (range == null)
			return null;
		int dots = range.indexOf("..");
		if (dots < 0)
			return null;
		try {
			return new int[] { Integer.parseInt(range.substring(0, dots).trim()), Integer.parseInt(range.substring(dots + 2).trim()) };
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
