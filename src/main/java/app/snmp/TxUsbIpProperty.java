/*
 * Writable receiver column at index 20 that reads the transmitter USB address as an SNMP
 * IpAddress, accepts only IpAddress values, and writes the host address text as "TxUSBIP".
 */
package app.snmp;

import com.obterel.KX.manager.devices.RxDevice;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class TxUsbIpProperty extends PropertyBase {
	
	TxUsbIpProperty() {
		index = 20;
		syntax = SMIConstants.SYNTAX_IPADDRESS;
	}

	@Override
	public Variable getValue(DeviceTableRow row) {
		return new IpAddress(((RxDevice)row.device).getTxUSBIP());
	}
	
	@Override
	protected int validateValue(Variable newVal) {
		return validateIp(newVal);
	}

	@Override
	protected int applyValue() {
		return saveProperty("TxUSBIP");
	}
}
