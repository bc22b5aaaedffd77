/*
 * Writable location column at index 9. It reads the device's location as a string, accepts 1 to 32
 * characters, and stores the new location through the device list's updateDevice rather than
 * saveProperty.
 */
package app.snmp;

import app.devicedb.ServiceException;
import app.manager.facade.QueryParams;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class LocationProperty extends PropertyBase {
	
	LocationProperty() {
		index = 9;
		syntax = SMIConstants.SYNTAX_OCTET_STRING;
	}

	@Override
	public Variable getValue(DeviceTableRow row) {
		return new OctetString(row.device.getLocation());
	}
	
	@Override
	protected int validateValue(Variable newVal) {
		int result = validateString(newVal, "1..32");
		if (result == SnmpConstants.SNMP_ERROR_SUCCESS) {
			try {
				// The new location is accepted only when it names an existing location; a lookup
				// exception also yields bad value.
				if (ServerMain.getDeviceManager().findAccountByName(null, value) == null) {
					result = SnmpConstants.SNMP_ERROR_BAD_VALUE;
				}
			} catch (ServiceException e) {
				result = SnmpConstants.SNMP_ERROR_BAD_VALUE;
			}
		}
		return result;
	}

	@Override
	protected int applyValue() {
		QueryParams params = new QueryParams();
		params.put("location", value);
		ResultCode result = ServerMain.getDeviceManager().setDevicesParameters(null, device.getId(), params);
		boolean ok = (result == ResultCode.SUCCESS);
		return handler.toResult(ok);
	}
}
