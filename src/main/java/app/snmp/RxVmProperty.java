/*
 * Writable receiver column at index 33 that reads the RxVM value as an integer, accepts only 0 or
 * 1, and writes that text as "RxVM".
 */
package app.snmp;

import com.obterel.KX.manager.devices.RxDevice;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class RxVmProperty extends PropertyBase {
	
	RxVmProperty() {
		index = 33;
		syntax = SMIConstants.SYNTAX_INTEGER32;
	}

	@Override
	public Variable getValue(DeviceTableRow row) {
		return new Integer32(((RxDevice)row.device).getRxVM());
	}
	
	@Override
	protected int validateValue(Variable newVal) {
		return validateFlag(newVal);
	}

	@Override
	protected int applyValue() {
		return saveProperty("RxVM");
	}
}
