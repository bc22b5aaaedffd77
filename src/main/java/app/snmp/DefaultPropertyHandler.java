/*
 * Handler whose change and read overrides do nothing, so it serves PropertyBase only through the
 * checks it inherits.
 */
package app.snmp;

import org.snmp4j.smi.Variable;

class DefaultPropertyHandler extends ValueHandler {
	final PropertyBase owner;

	DefaultPropertyHandler(PropertyBase owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public void write(Variable oldVal, Variable newVal) {
	}

	@Override
	public Variable read() {
		return null;
	}

}
