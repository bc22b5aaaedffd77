/*
 * Read-only integer object at index 1 that reports the last value of the request's event log as an
 * Integer32.
 */
package app.snmp;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class LastEventObject extends ReadOnlyObject {
    LastEventObject() {
        super();
        index = 1;
        syntax = SMIConstants.SYNTAX_INTEGER;
    }

    @Override
    public Variable getValue(SnmpRequest req) {
        return new Integer32(req.eventLog.last());
    }
}
