/*
 * A writable device table column whose two SET phases are prepareChange and commitChange.
 */
package app.snmp;

import org.snmp4j.smi.Variable;

public abstract class MibVariable extends RowColumn implements WritableColumn {

	public abstract int prepareChange(DeviceTableRow row, Variable oldVal, Variable newVal);

	public abstract int commitChange(DeviceTableRow row, Variable oldVal, Variable newVal);

	@Override
	public int validate(DeviceTableRow row, Variable oldValue, Variable newValue) {
		return prepareChange(row, oldValue, newValue);
	}

	@Override
	public int apply(DeviceTableRow row, Variable oldValue, Variable newValue) {
		return commitChange(row, oldValue, newValue);
	}
}
