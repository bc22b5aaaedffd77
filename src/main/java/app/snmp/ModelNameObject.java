/*
 * Read-only string object at index 2 that reports the request context's model name as a new
 * OctetString on each read.
 */
package app.snmp;

import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class ModelNameObject extends ReadOnlyObject {
    ModelNameObject() {
        super();
        index = 2;
        syntax = SMIConstants.SYNTAX_OCTET_STRING;
    }

    @Override
    public Variable getValue(SnmpRequest req) {
        return new OctetString(req.context.getModelName());
    }
}
