/*
 * Read-only integer object at index 4 that reports the request context's channel count as a new
 * Integer32 on each read.
 */
package app.snmp;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class ChannelCountObject extends ReadOnlyObject {
    ChannelCountObject() {
        super();
        index = 4;
        syntax = SMIConstants.SYNTAX_INTEGER;
    }

    @Override
    public Variable getValue(SnmpRequest req) {
        return new Integer32(req.context.getChannelCount());
    }
}
