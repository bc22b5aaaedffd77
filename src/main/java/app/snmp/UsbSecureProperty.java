/*
 * Writable receiver flag at index 34 that reports USB secure mode as 1 or 0, accepts only 0 or 1,
 * and writes the flag text as "USBSecure".
 */
package app.snmp;

import com.obterel.KX.manager.devices.RxDevice;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class UsbSecureProperty extends PropertyBase {
	
	UsbSecureProperty() {
		index = 34;
		syntax = SMIConstants.SYNTAX_INTEGER32;
	}

	@Override
	public Variable getValue(DeviceTableRow row) {
		return new Integer32(((RxDevice)row.device).isUSBSecure() ? 1 : 0);
	}
	
	@Override
	protected int validateValue(Variable newVal) {
		return validateFlag(newVal);
	}

	@Override
	protected int applyValue() {
		return saveProperty("USBSecure");
	}
}
