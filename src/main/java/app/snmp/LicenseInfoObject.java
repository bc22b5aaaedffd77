/*
 * Read-only string holding the license key taken from the global license info text.
 */
package app.snmp;

import com.obterel.KX.manager.main.ServerMain;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class LicenseInfoObject extends ReadOnlyHandler {
    LicenseInfoObject() {
        super();
        syntax = SMIConstants.SYNTAX_OCTET_STRING;
    }

    @Override
    public Variable read() {
        String value = ServerMain.getGlobalSettings().getLicenseInfo();        
        String key = "";
        
        // only the part before the first ';' is reported
        if (!value.equals("")) {
            // For example, "KEY;extra" gives "KEY". Text with no ';' makes indexOf return -1, and
            // substring then throws StringIndexOutOfBoundsException.
            key = value.substring(0, value.indexOf(';'));
        }
        
        return new OctetString(key);
    }
}
