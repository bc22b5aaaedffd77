/*
 * Writable receiver column at index 18 that reads the transmitter video address as an SNMP
 * IpAddress, accepts only IpAddress values, and writes the host address text as "TxVideoIP".
 */
package app.snmp;

import com.obterel.KX.manager.devices.RxDevice;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class TxVideoIpProperty extends PropertyBase {
	
	TxVideoIpProperty() {
		index = 18;
		syntax = SMIConstants.SYNTAX_IPADDRESS;
	}

	@Override
	public Variable getValue(DeviceTableRow row) {
		return new IpAddress(((RxDevice)row.device).getTxVideoIP());
	}
	
	@Override
	protected int validateValue(Variable newVal) {
		return validateIp(newVal);
	}

	@Override
	protected int applyValue() {
		return saveProperty("TxVideoIP");
	}
}
