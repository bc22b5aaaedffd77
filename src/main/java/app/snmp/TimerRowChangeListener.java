/*
 * Connects SET requests on the timer table to the timer column objects. In the prepare phase, the
 * addressed row validates the new value. After the change, the row applies it. The column is
 * looked up in the timer registry by the trimmed OID string, and the row is found in
 * owner.timerTable. Only ReadWriteObject columns are handled. Any status other than success is
 * passed back through setDenyReason.
 */
package app.snmp;

import org.snmp4j.agent.mo.MOChangeEvent;
import org.snmp4j.agent.mo.MOChangeListener;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

class TimerRowChangeListener implements MOChangeListener {
    final SnmpAgentManager owner;
    TimerRowChangeListener(SnmpAgentManager owner) { this.owner = owner;}

    @Override
    public void beforePrepareMOChange(MOChangeEvent mo) {

    }

    @Override
    public void afterPrepareMOChange(MOChangeEvent mo) {
        OID oid = mo.getOID();
        String oidString = oid.trim().toString();
        Variable oldVariable = mo.getOldValue();
        Variable newVariable = mo.getNewValue();


        // Registry keys are the column OID strings, so a column registered under a different form
        // is ignored silently.
        TableColumnObject obj = (TableColumnObject) MibRegistry.getTimerColumns().get(oidString);
        if ((obj != null) && (obj instanceof ReadWriteObject)) {
            // Timer rows must be keyed by a single sub-identifier for this lookup to find them.
            OID rowId = new OID(new int[0], oid.last());
            ObjectTableRow rowStatus = (ObjectTableRow) (owner.timerTable).getModel().getRow(rowId);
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


        TableColumnObject obj = (TableColumnObject) MibRegistry.getTimerColumns().get(oidString);
        if ((obj != null) && (obj instanceof ReadWriteObject)) {
            OID rowId = new OID(new int[0], oid.last());
            ObjectTableRow rowStatus = (ObjectTableRow) owner.timerTable.getModel().getRow(rowId);
            int status = rowStatus.applyChange((ReadWriteObject)obj, oldVariable, newVariable);
            if(status != SnmpConstants.SNMP_ERROR_SUCCESS)
                mo.setDenyReason(status);

        }
    }
}
