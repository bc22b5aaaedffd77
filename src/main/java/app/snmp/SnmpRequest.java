/*
 * A row of the device tables as the per-device objects (ManagedObject) see it: the row's device as
 * a DeviceContext and the device's last event, kept up by SnmpAgentManager from the event bus.
 */
package app.snmp;

import com.obterel.KX.manager.devices.DeviceBase2;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class SnmpRequest extends DeviceTableRow implements ObjectTableRow {
	public final DeviceContext context;
	public final EventLog eventLog = new EventLog();

	public SnmpRequest(OID rowIndex, DeviceBase2 device) {
		super(rowIndex, device);
		this.context = new DeviceContext(device);
	}

	@Override
	public int validateChange(ReadWriteObject obj, Variable oldVal, Variable newVal) {
		return obj.setValue(this, oldVal, newVal);
	}

	@Override
	public int applyChange(ReadWriteObject obj, Variable oldVal, Variable newVal) {
		return obj.validateSet(this, oldVal, newVal);
	}

	/**
	 * The type of the last event about the device, 0 before the first.
	 */
	public static final class EventLog {
		private volatile int last;

		public int last() {
			return last;
		}

		public void add(int eventType) {
			last = eventType;
		}
	}
}
