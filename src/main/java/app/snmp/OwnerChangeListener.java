/*
 * Checks and applies SNMP set requests on read-write MIB objects. Both the prepare callback and
 * the after-change callback find the object by the OID without its last sub-identifier. They find
 * the device table row by that last sub-identifier alone. They then pass the old and new values to
 * the row's SnmpRequest. A non-zero result from validateChange or applyChange becomes the event's
 * deny reason; objects that are not ReadWriteObject pass through untouched.
 */
package app.snmp;

import org.snmp4j.agent.mo.MOChangeEvent;
import org.snmp4j.agent.mo.MOChangeListener;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

class OwnerChangeListener implements MOChangeListener {
	final SnmpAgentManager owner;

	OwnerChangeListener(SnmpAgentManager owner) {
		this.owner = owner;
	}
	
	@Override
	public void beforePrepareMOChange(MOChangeEvent evt) {
	}

	@Override
	public void afterPrepareMOChange(MOChangeEvent evt) {
		OID oid = evt.getOID();
		String sOid = oid.trim().toString();
		Variable oldVal = evt.getOldValue();
		Variable newVal = evt.getNewValue();
		ManagedObject obj = (ManagedObject) Tables.getObjectMap().get(sOid);
		if (obj != null && obj instanceof ReadWriteObject) {
			// Builds a one-element OID from the instance sub-identifier, the key used to look up
			// rows in the device table model.
			OID instOid = new OID(new int[] {}, oid.last());
			SnmpRequest req = (SnmpRequest) owner.deviceTable.getModel().getRow(instOid);
			int result = req.validateChange((ReadWriteObject)obj, oldVal, newVal);
			if (result != 0) {
				evt.setDenyReason(result);
			}
		}
	}

	@Override
	public void beforeMOChange(MOChangeEvent evt) {
	}

	@Override
	public void afterMOChange(MOChangeEvent evt) {
		OID oid = evt.getOID();
		String sOid = oid.trim().toString();
		Variable oldVal = evt.getOldValue();
		Variable newVal = evt.getNewValue();
		ManagedObject obj = (ManagedObject) Tables.getObjectMap().get(sOid);
		if (obj != null && obj instanceof ReadWriteObject) {
			OID instOid = new OID(new int[] {}, oid.last());
			SnmpRequest req = (SnmpRequest) owner.deviceTable.getModel().getRow(instOid);
			int result = req.applyChange((ReadWriteObject)obj, oldVal, newVal);
			if (result != 0) {
				evt.setDenyReason(result);
			}
		} 
	}
}
