/*
 * A table row whose writable cells are ReadWriteObjects: validateChange runs in the prepare phase
 * of a SET, applyChange after the commit; both return an SNMP error status.
 */
package app.snmp;

import org.snmp4j.smi.Variable;

public interface ObjectTableRow {
	int validateChange(ReadWriteObject obj, Variable oldVal, Variable newVal);

	int applyChange(ReadWriteObject obj, Variable oldVal, Variable newVal);
}
