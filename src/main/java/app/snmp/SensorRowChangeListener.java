/*
 * Connects SET requests on the sensor table to the registered column objects. In the prepare
 * phase, afterPrepareMOChange asks the target row to validate the new value and denies the change
 * with the returned status. After commit, afterMOChange asks the row to apply the value and
 * reports any failure the same way. Both phases find the column by the trimmed OID string and the
 * row in owner.sensorTable. They skip columns that are not ReadWriteObject.
 */
package app.snmp;

import org.snmp4j.agent.mo.MOChangeEvent;
import org.snmp4j.agent.mo.MOChangeListener;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

class SensorRowChangeListener implements MOChangeListener {
    final SnmpAgentManager owner;
    SensorRowChangeListener(SnmpAgentManager owner) { this.owner = owner;}

    @Override
    public void beforePrepareMOChange(MOChangeEvent mo) {

    }

    @Override
    public void afterPrepareMOChange(MOChangeEvent mo) {
        OID oid = mo.getOID();
        // trim() drops the last sub-identifier, and the sensor column registry is keyed by this
        // exact string form.
        String oidString = oid.trim().toString();
        Variable oldVariable = mo.getOldValue();
        Variable newVariable = mo.getNewValue();

        TableColumnObject obj = (TableColumnObject) MibRegistry.getSensorColumns().get(oidString);
        if ((obj != null) && (obj instanceof ReadWriteObject)) {
            // The row index is the last sub-identifier of the changed OID.
            OID rowId = new OID(new int[0], oid.last());
            ObjectTableRow rowStatus = (ObjectTableRow) (owner.sensorTable).getModel().getRow(rowId);
            int status = rowStatus.validateChange((ReadWriteObject)obj, oldVariable, newVariable);
            // A non-success status becomes the deny reason, so the SET is refused with that error
            // instead of going on to commit.
            if(status != SnmpConstants.SNMP_ERROR_SUCCESS)
                mo.setDenyReason(status);

        }
    }

    @Override
    public void beforeMOChange(MOChangeEvent mo) {

    }

    @Override
    public void afterMOChange(MOChangeEvent mo) {
        OID oid = mo.getOID();
        String oidString = oid.trim().toString();
        Variable oldVariable = mo.getOldValue();
        Variable newVariable = mo.getNewValue();

        TableColumnObject obj = (TableColumnObject) MibRegistry.getSensorColumns().get(oidString);
        if ((obj != null) && (obj instanceof ReadWriteObject)) {
            OID rowId = new OID(new int[0], oid.last());
            ObjectTableRow rowStatus = (ObjectTableRow) owner.sensorTable.getModel().getRow(rowId);
            // Validation has already passed in the prepare phase. Any status returned here is
            // still reported through the event.
            int status = rowStatus.applyChange((ReadWriteObject)obj, oldVariable, newVariable);
            if(status != SnmpConstants.SNMP_ERROR_SUCCESS)
                mo.setDenyReason(status);

        }
    }
}
