/*
 * Writable transmitter column at index 22 that reads the port OS setting as an integer, accepts 0
 * through 3, and writes the number unchanged as "PortOS".
 */
package app.snmp;

import com.obterel.KX.manager.devices.TransmitterDevice;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class PortOSProperty extends PropertyBase {
	
	PortOSProperty() {
		index = 22;
		syntax = SMIConstants.SYNTAX_INTEGER32;
	}

	@Override
	public Variable getValue(DeviceTableRow row) {
		return new Integer32(((TransmitterDevice)row.device).getPortOS());
	}
	
	@Override
	protected int validateValue(Variable newVal) {
		int result = validateEnum(newVal, new int[] {0, 1, 2, 3});
		return result;
	}

	@Override
	protected int applyValue() {
		return saveProperty("PortOS");
	}
}
