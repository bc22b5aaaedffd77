/*
 * Read-only string value that returns the global list of receiver ids as JSON array text. For
 * example, ids "a" and "b" are reported as ["a","b"]. The list is read again on every request.
 */
package app.snmp;

import java.util.Arrays;

import com.obterel.KX.manager.main.ServerMain;
import org.codehaus.jettison.json.JSONArray;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class LoginNotRequiredRxIdsProperty extends ReadOnlyHandler {

	LoginNotRequiredRxIdsProperty() {
		syntax = SMIConstants.SYNTAX_OCTET_STRING;
	}
	
	@Override
	public Variable read() {
		String[] rxIds = ServerMain.getGlobalSettings().getLoginNotRequiredRxIds();
		JSONArray json = new JSONArray(Arrays.asList(rxIds));
		return new OctetString(json.toString());
	}
}
