/*
 * Routes SET requests on the threshold table through two phases. When preparation finishes, the
 * row checks the new value with validateChange. After the change, the row commits it with
 * applyChange. In both phases the column is found in the threshold registry by the trimmed OID
 * string, and the row is read from owner.thresholdTable. A non-success status is set as the
 * event's deny reason. Columns that are missing or not ReadWriteObject are left to default
 * handling.
 */
package app.snmp;

import org.snmp4j.agent.mo.MOChangeEvent;
import org.snmp4j.agent.mo.MOChangeListener;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

class ThresholdRowChangeListener implements MOChangeListener {
    final SnmpAgentManager owner;
    ThresholdRowChangeListener(SnmpAgentManager owner) { this.owner = owner;}

    @Override
    public void beforePrepareMOChange(MOChangeEvent mo) {

    }

    @Override
    public void afterPrepareMOChange(MOChangeEvent mo) {
        OID oid = mo.getOID();
        String oidString = oid.trim().toString();
        Variable oldVariable = mo.getOldValue();
        Variable newVariable = mo.getNewValue();


        // Read-only or unregistered columns fail this lookup or the type test and are ignored.
        TableColumnObject obj = (TableColumnObject) MibRegistry.getThresholdColumns().get(oidString);
        if ((obj != null) && (obj instanceof ReadWriteObject)) {
            // The row is looked up by a one-sub-identifier OID, so threshold rows must be indexed
            // by a single sub-identifier.
            OID rowId = new OID(new int[0], oid.last());
            ObjectTableRow rowStatus = (ObjectTableRow) (owner.thresholdTable).getModel().getRow(rowId);
            int status = rowStatus.validateChange((ReadWriteObject)obj, oldVariable, newVariable);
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


        TableColumnObject obj = (TableColumnObject) MibRegistry.getThresholdColumns().get(oidString);
        if ((obj != null) && (obj instanceof ReadWriteObject)) {
            OID rowId = new OID(new int[0], oid.last());
            ObjectTableRow rowStatus = (ObjectTableRow) owner.thresholdTable.getModel().getRow(rowId);
            int status = rowStatus.applyChange((ReadWriteObject)obj, oldVariable, newVariable);
            if(status != SnmpConstants.SNMP_ERROR_SUCCESS)
                mo.setDenyReason(status);

        }
    }
}
