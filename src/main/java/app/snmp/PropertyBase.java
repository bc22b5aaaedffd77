/*
 * Base for writable per-device SNMP columns, run in two phases. prepareChange stores the row's
 * device and calls the subclass validateValue, whose validate helpers store the accepted text in
 * value. commitChange then calls applyValue, which writes value through saveProperty or its own
 * update. Because device and value are fields shared by all rows, commit sets them again from its
 * own row and new value before applying.
 */
package app.snmp;

import app.manager.facade.QueryParams;
import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Variable;

public abstract class PropertyBase extends MibVariable {
	protected ValueHandler handler;
	protected DeviceBase2 device;
	protected String value;

	protected abstract int validateValue(Variable newVal);
	protected abstract int applyValue();

	PropertyBase() {
		super();
		access = MOAccessImpl.ACCESS_READ_WRITE;
		handler = new DefaultPropertyHandler(this);
	}
	
	public int prepareChange(DeviceTableRow row, Variable oldVal, Variable newVal) {
		device = row.device;
		// A missing device or one that is not ready is refused with a general error before any
		// validation.
		if (device == null || !row.device.isReady()) {
			return SnmpConstants.SNMP_ERROR_GENERAL_ERROR;
		}
		return validateValue(newVal);
	}

	public int commitChange(DeviceTableRow row, Variable oldVal, Variable newVal) {
		device = row.device;
		int status = validateValue(newVal);
		if (status != SnmpConstants.SNMP_ERROR_SUCCESS) {
			return status;
		}
		return applyValue();
	}

	/**
	 * Any exception from toInt, as for a variable with no integer form, becomes bad value; only 0
	 * and 1 are accepted, and value is set only when valid.
	 */
	protected int validateFlag(Variable newVal) {
		int val;
		try {
			val = newVal.toInt();
		} catch (Exception e) {
			return SnmpConstants.SNMP_ERROR_BAD_VALUE;
		}
		boolean valid = handler.checkIntSet(val, new int[] {0, 1});
		if (valid) {
			value = newVal.toString();
		}
		return handler.toResult(valid);
	}
	
	protected int validateEnum(Variable newVal, int[] enums) {
		int val;
		try {
			val = newVal.toInt();
		} catch (Exception e) {
			return SnmpConstants.SNMP_ERROR_BAD_VALUE;
		}
		boolean valid = handler.checkIntSet(val, enums);
		if (valid) {
			value = newVal.toString();
		}
		return handler.toResult(valid);
	}
	
	/**
	 * The range is given as text, such as "0..240", and the handler checks it.
	 */
	protected int validateRange(Variable newVal, String range) {
		int val;
		try {
			val = newVal.toInt();
		} catch (Exception e) {
			return SnmpConstants.SNMP_ERROR_BAD_VALUE;
		}
		boolean valid = handler.checkIntRange(val, range);
		if (valid) {
			value = newVal.toString();
		}
		return handler.toResult(valid);
	}
	
	protected int validateString(Variable newVal, String len) {
		String val = newVal.toString();
		boolean valid = handler.checkStringRange(val, len);
		if (valid) {
			value = val;
		}
		return handler.toResult(valid);
	}

	/**
	 * Only an IpAddress variable passes; value becomes its textual host address.
	 */
	protected int validateIp(Variable newVal) {
		boolean valid = newVal instanceof IpAddress;
		if (valid) {
			value = ((IpAddress) newVal).getInetAddress().getHostAddress();
		}
		return handler.toResult(valid);
	}
	
	/**
	 * Writes value under the given property name; any result other than SUCCESS maps to a general
	 * SNMP error.
	 */
	protected int saveProperty(String prop) {
		QueryParams params = new QueryParams();
		params.put(prop, value);
		ResultCode result = device.writeProperties(params);
		if (result == ResultCode.SUCCESS) {
			return SnmpConstants.SNMP_ERROR_SUCCESS;
		} 
		return SnmpConstants.SNMP_ERROR_GENERAL_ERROR;
	}
	
	protected void refreshDevice() {
		ServerMain.getDeviceManager().scheduleRefresh(device.getId(), "SNMP set");
	}
}
