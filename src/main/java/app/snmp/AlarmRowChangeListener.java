/*
 * Handles writes to the alarm table. afterPrepareMOChange lets the target row validate the new
 * value, and afterMOChange lets it apply the committed value. Each one records a failing status as
 * the deny reason. The column object comes from the alarm registry, keyed by the trimmed OID
 * string, and the row comes from owner.alarmTable. Only ReadWriteObject columns take part. The
 * before-phase callbacks do nothing.
 */
package app.snmp;

import org.snmp4j.agent.mo.MOChangeEvent;
import org.snmp4j.agent.mo.MOChangeListener;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

class AlarmRowChangeListener implements MOChangeListener {
    final SnmpAgentManager owner;
    AlarmRowChangeListener(SnmpAgentManager owner) { this.owner = owner;}

    @Override
    public void afterMOChange(MOChangeEvent mo) {
        OID oid = mo.getOID();
        String oidString = oid.trim().toString();
        Variable oldVariable = mo.getOldValue();
        Variable newVariable = mo.getNewValue();


        TableColumnObject obj = (TableColumnObject) MibRegistry.getAlarmColumns().get(oidString);
        if ((obj != null) && (obj instanceof ReadWriteObject)) {
            // A single-element row OID is used for getRow, so alarm rows must be indexed by one
            // sub-identifier.
            OID rowId = new OID(new int[0], oid.last());
            ObjectTableRow rowStatus = (ObjectTableRow) owner.alarmTable.getModel().getRow(rowId);
            int status = rowStatus.applyChange((ReadWriteObject)obj, oldVariable, newVariable);
            if(status != SnmpConstants.SNMP_ERROR_SUCCESS)
                mo.setDenyReason(status);

        }
    }

    @Override
    public void beforeMOChange(MOChangeEvent mo) {

    }

    @Override
    public void afterPrepareMOChange(MOChangeEvent mo) {
        OID oid = mo.getOID();
        String oidString = oid.trim().toString();
        Variable oldVariable = mo.getOldValue();
        Variable newVariable = mo.getNewValue();


        TableColumnObject obj = (TableColumnObject) MibRegistry.getAlarmColumns().get(oidString);
        if ((obj != null) && (obj instanceof ReadWriteObject)) {
            OID rowId = new OID(new int[0], oid.last());
            ObjectTableRow rowStatus = (ObjectTableRow) (owner.alarmTable).getModel().getRow(rowId);
            // Returning a non-success code here vetoes the SET before commit, so afterMOChange is
            // not expected to run for that value.
            int status = rowStatus.validateChange((ReadWriteObject)obj, oldVariable, newVariable);
            if(status != SnmpConstants.SNMP_ERROR_SUCCESS)
                mo.setDenyReason(status);

        }
    }

    @Override
    public void beforePrepareMOChange(MOChangeEvent mo) {

    }
}
