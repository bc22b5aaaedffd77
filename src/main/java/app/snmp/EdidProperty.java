/*
 * Writable transmitter column at index 18 that reads the EDID setting as an integer, accepts 1
 * through 4, and writes the number unchanged as "Edid".
 */
package app.snmp;

import com.obterel.KX.manager.devices.TransmitterDevice;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class EdidProperty extends PropertyBase {
	
	EdidProperty() {
		index = 18;
		syntax = SMIConstants.SYNTAX_INTEGER32;
	}

	@Override
	public Variable getValue(DeviceTableRow row) {
		return new Integer32(((TransmitterDevice)row.device).getEdid());
	}
	
	@Override
	protected int validateValue(Variable newVal) {
		int result = validateEnum(newVal, new int[] {1, 2, 3, 4});
		return result;
	}

	@Override
	protected int applyValue() {
		return saveProperty("Edid");
	}
}
