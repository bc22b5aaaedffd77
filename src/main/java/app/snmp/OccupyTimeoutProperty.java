/*
 * Writable transmitter column at index 21 that reads the occupy timeout as an integer, accepts
 * values from 0 to 240 inclusive, and writes the number unchanged as "OccupyTimeout".
 */
package app.snmp;

import com.obterel.KX.manager.devices.TransmitterDevice;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class OccupyTimeoutProperty extends PropertyBase {
	
	OccupyTimeoutProperty() {
		index = 21;
		syntax = SMIConstants.SYNTAX_INTEGER32;
	}

	@Override
	public Variable getValue(DeviceTableRow row) {
		return new Integer32(((TransmitterDevice)row.device).getOccupyTimeout());
	}
	
	@Override
	protected int validateValue(Variable newVal) {
		int result = validateRange(newVal, "0..240");
		return result;
	}

	@Override
	protected int applyValue() {
		return saveProperty("OccupyTimeout");
	}
}
