/*
 * Read-only integer value, built on every read, that reports the session cache's alert sound
 * setting as 1 or 0.
 */
package app.snmp;

import com.obterel.KX.manager.main.ServerMain;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class AlertSoundProperty extends ReadOnlyHandler {

	AlertSoundProperty() {
		syntax = SMIConstants.SYNTAX_INTEGER32;
	}
	
	@Override
	public Variable read() {
		// Any exception while reading the setting prints a stack trace, and the value falls back
		// to 0.
		try {
			int enable = ServerMain.getSessionCache().isAlertSound() ? 1 : 0;
			return new Integer32(enable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new Integer32(0);
	}
}
