/*
 * Read-only string joining the application version property and its build timestamp property as
 * "version (timestamp)", rebuilt on every read.
 */
package app.snmp;

import app.daemon.AppProperties;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class VersionObject extends ReadOnlyHandler {
    VersionObject() {
        super();
        syntax = SMIConstants.SYNTAX_OCTET_STRING;
    }

    @Override
    public Variable read() {
        return new OctetString(AppProperties.getProperty("kemanager.version") + " (" + AppProperties.getProperty("kemanager.buildTimestamp") + ")");
    }
}
