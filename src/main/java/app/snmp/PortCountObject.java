/*
 * Read-only integer object at index 5 that reports the request context's port count as a new
 * Integer32 on each read.
 */
package app.snmp;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class PortCountObject extends ReadOnlyObject {
    PortCountObject() {
        super();
        index = 5;
        syntax = SMIConstants.SYNTAX_INTEGER;
    }

    @Override
    public Variable getValue(SnmpRequest req) {
        return new Integer32(req.context.getPortCount());
    }
}
