package app.snmp;

import com.obterel.KX.manager.devices.TransmitterDevice;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

/**
 * Writable transmitter column at index 26 that reads the bandwidth limit as an integer and accepts
 * choices 0 to 3, which are turned into stored values before "BandwidthLimit" is written.
 */
public class BandwidthLimitProperty extends PropertyBase {
	
	BandwidthLimitProperty() {
		index = 26;
		syntax = SMIConstants.SYNTAX_INTEGER32;
	}

	@Override
	public Variable getValue(DeviceTableRow row) {
		return new Integer32(((TransmitterDevice)row.device).getBandwidthLimit());
	}
	
	@Override
	protected int validateValue(Variable newVal) {
		int result = validateEnum(newVal, new int[] {0, 1, 2, 3});
		return result;
	}

	@Override
	protected int applyValue() {
		// Choice 0 stays "0" and choices 1, 2 and 3 become "100", "200" and "500"; for example "2"
		// is written as "200".
		if (value.equals("0")) {
			value = "0";
		} else if (value.equals("1")) {
			value = "100";
		} else if (value.equals("2")) {
			value = "200";
		} else if (value.equals("3")) {
			value = "500";
		}
		return saveProperty("BandwidthLimit");
	}
}
