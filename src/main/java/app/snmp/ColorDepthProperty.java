package app.snmp;

import com.obterel.KX.manager.devices.TransmitterDevice;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

/**
 * Writable transmitter column at index 25 that reads the colour depth as an integer and accepts
 * choices 0 to 2, which are turned into text labels before "ColorDepth" is written.
 */
public class ColorDepthProperty extends PropertyBase {
	
	ColorDepthProperty() {
		index = 25;
		syntax = SMIConstants.SYNTAX_INTEGER32;
	}

	@Override
	public Variable getValue(DeviceTableRow row) {
		return new Integer32(((TransmitterDevice)row.device).getColorDepth());
	}
	
	@Override
	protected int validateValue(Variable newVal) {
		int result = validateEnum(newVal, new int[] {0, 1, 2});
		return result;
	}

	@Override
	protected int applyValue() {

		// Choices 0, 1 and 2 become "8 bits", "16 bits" and "24 bits"; for example "1" is written
		// as "16 bits".
		if (value.equals("0")) {
			value = "8 bits";
		} else if (value.equals("1")) {
			value = "16 bits";
		} else if (value.equals("2")) {
			value = "24 bits";
		}
		return saveProperty("ColorDepth");
	}
}
