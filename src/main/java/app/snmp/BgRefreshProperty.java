/*
 * Writable transmitter column at index 28 that reads the background refresh setting as an integer
 * and accepts choices 0 to 5. Before writing "BGRefresh", it turns the accepted choice into the
 * stored value.
 */
package app.snmp;

import com.obterel.KX.manager.devices.TransmitterDevice;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class BgRefreshProperty extends PropertyBase {
	
	BgRefreshProperty() {
		index = 28;
		syntax = SMIConstants.SYNTAX_INTEGER32;
	}

	@Override
	public Variable getValue(DeviceTableRow row) {
		return new Integer32(((TransmitterDevice)row.device).getBGRefresh());
	}
	
	@Override
	protected int validateValue(Variable newVal) {
		int result = validateEnum(newVal, new int[] {0, 1, 2, 3, 4, 5});
		return result;
	}

	@Override
	protected int applyValue() {
		// Choice 0 stays "0" and choices 1 to 5 become 16, 32, 64, 128 and 256; for example "3" is
		// written as "64".
		if (value.equals("0")) {
			value = "0";
		} else if (value.equals("1")) {
			value = "16";
		} else if (value.equals("2")) {
			value = "32";
		} else if (value.equals("3")) {
			value = "64";
		} else if (value.equals("4")) {
			value = "128";
		} else if (value.equals("5")) {
			value = "256";
		}
		return saveProperty("BGRefresh");
	}
}
