/*
 * A column of the device tables: its sub-identifier in the table entry, its SMI syntax and access,
 * and its value for one row, computed from the row's device.
 */
package app.snmp;

import org.snmp4j.agent.MOAccess;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.smi.Variable;

public abstract class RowColumn {
	protected int index;
	protected int syntax;
	protected MOAccess access = MOAccessImpl.ACCESS_READ_ONLY;

	public abstract Variable getValue(DeviceTableRow row);
}
