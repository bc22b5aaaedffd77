/*
 * Writable transmitter column at index 27 that reads the video quality setting as an integer,
 * accepts 1 through 5, and writes the number unchanged as "VideoQty".
 */
package app.snmp;

import com.obterel.KX.manager.devices.TransmitterDevice;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class VideoQtyProperty extends PropertyBase {
	
	VideoQtyProperty() {
		index = 27;
		syntax = SMIConstants.SYNTAX_INTEGER32;
	}

	@Override
	public Variable getValue(DeviceTableRow row) {
		return new Integer32(((TransmitterDevice)row.device).getVideoQty());
	}
	
	@Override
	protected int validateValue(Variable newVal) {
		int result = validateEnum(newVal, new int[] {1, 2, 3, 4, 5});
		return result;
	}

	@Override
	protected int applyValue() {
		return saveProperty("VideoQty");
	}
}
