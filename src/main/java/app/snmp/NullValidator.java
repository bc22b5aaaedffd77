/*
 * ValueHandler placeholder tied to its owning object: writes are discarded and reads return null.
 */
package app.snmp;

import org.snmp4j.smi.Variable;

class NullValidator extends ValueHandler {
    final ReadWriteObject owner;
    
    NullValidator(ReadWriteObject owner) {
        this.owner = owner;
    }

    @Override
    public void write(Variable key, Variable var) {
        // do nothing
    }

    @Override
    public Variable read() {
        return null;
    }
}
