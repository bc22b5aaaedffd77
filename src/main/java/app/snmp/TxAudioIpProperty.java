/*
 * Writable receiver column at index 19 that reads the transmitter audio address as an SNMP
 * IpAddress, accepts only IpAddress values, and writes the host address text as "TxAudioIP".
 */
package app.snmp;

import com.obterel.KX.manager.devices.RxDevice;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class TxAudioIpProperty extends PropertyBase {
	
	TxAudioIpProperty() {
		index = 19;
		syntax = SMIConstants.SYNTAX_IPADDRESS;
	}

	@Override
	public Variable getValue(DeviceTableRow row) {
		return new IpAddress(((RxDevice)row.device).getTxAudioIP());
	}
	
	@Override
	protected int validateValue(Variable newVal) {
		return validateIp(newVal);
	}

	@Override
	protected int applyValue() {
		return saveProperty("TxAudioIP");
	}
}
