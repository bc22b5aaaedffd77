/*
 * A scalar object of the manager's MIB: its SMI syntax and its current value. MibRegistry
 * registers each one under its OID; ValueHandler scalars can also be set, ReadOnlyHandler scalars
 * are refreshed on every read.
 */
package app.snmp;

import org.snmp4j.smi.Variable;

public abstract class Scalar {
	protected int syntax;

	public abstract Variable read();
}
