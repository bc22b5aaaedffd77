/*
 * A device table column that takes SETs: validate is called in the prepare phase, apply after the
 * commit; both return an SNMP error status.
 */
package app.snmp;

import org.snmp4j.smi.Variable;

public interface WritableColumn {
	int validate(DeviceTableRow row, Variable oldValue, Variable newValue);

	int apply(DeviceTableRow row, Variable oldValue, Variable newValue);
}
