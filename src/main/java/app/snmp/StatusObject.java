/*
 * Read-only integer object at index 9 that reports the request context's status as a new Integer32
 * on each read.
 */
package app.snmp;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class StatusObject extends ReadOnlyObject {
    StatusObject() {
        super();
        index = 9;
        syntax = SMIConstants.SYNTAX_INTEGER;
    }

    @Override
    public Variable getValue(SnmpRequest req) {
        return new Integer32(req.context.getStatus());
    }
}
