/*
 * Writable transmitter flag at index 19 that reports video multicast as 1 or 0, accepts only 0 or
 * 1, and writes the flag text as "videoMCastEn".
 */
package app.snmp;

import com.obterel.KX.manager.devices.TransmitterDevice;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class VideoMCastProperty extends PropertyBase {
	
	VideoMCastProperty() {
		index = 19;
		syntax = SMIConstants.SYNTAX_INTEGER32;
	}

	@Override
	public Variable getValue(DeviceTableRow row) {
		return new Integer32(((TransmitterDevice)row.device).isVideoMCastEn() ? 1 : 0);
	}
	
	@Override
	protected int validateValue(Variable newVal) {
		return validateFlag(newVal);
	}

	@Override
	protected int applyValue() {
		return saveProperty("videoMCastEn");
	}
}
