/*
 * Read-only string value that reports the anonymous user name, or "Administrator" when none is
 * set.
 */
package app.snmp;

import com.obterel.KX.manager.main.ServerMain;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class AdminNameProperty extends ReadOnlyHandler {

	AdminNameProperty() {
		syntax = SMIConstants.SYNTAX_OCTET_STRING;
	}
	
	@Override
	public Variable read() {
		String name = ServerMain.getAnonymousUserName();
		if (name == null) 
			name = "Administrator";
		return new OctetString(name);
	}
}
