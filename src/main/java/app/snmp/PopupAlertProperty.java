/*
 * Read-only integer value, built on every read, that reports the global popup alert setting as 1
 * or 0.
 */
package app.snmp;

import com.obterel.KX.manager.main.ServerMain;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class PopupAlertProperty extends ReadOnlyHandler {

	PopupAlertProperty() {
		syntax = SMIConstants.SYNTAX_INTEGER32;
	}
	
	@Override
	public Variable read() {
		int enable = ServerMain.getGlobalSettings().getPopupAlertEnable() ? 1 : 0;
		return new Integer32(enable);
	}
}
