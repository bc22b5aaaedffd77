/*
 * Connects SET requests on the device table to the writable columns of DeviceTableRow.
 * afterPrepareMOChange has the target row validate the new value, and afterMOChange has it apply
 * the committed value. Each one turns a non-success status into the event's deny reason. The
 * column comes from the device column registry by the trimmed OID string, and the row comes from
 * owner.deviceTable. Only WritableColumn entries are handled.
 */
package app.snmp;

import org.snmp4j.agent.mo.MOChangeEvent;
import org.snmp4j.agent.mo.MOChangeListener;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

class DeviceRowChangeListener implements MOChangeListener {
    final SnmpAgentManager owner;
    DeviceRowChangeListener(SnmpAgentManager owner) { this.owner = owner;}

    @Override
    public void afterMOChange(MOChangeEvent mo) {
        OID oid = mo.getOID();
        String oidString = oid.trim().toString();
        Variable oldVariable = mo.getOldValue();
        Variable newVariable = mo.getNewValue();
        // The registry holds RowColumn entries under the column OID string. Columns that are
        // read-only or not registered drop out at the type test below.
        RowColumn rowColumn = (RowColumn)MibRegistry.getDeviceColumns().get(oidString);
        if((rowColumn != null) && (rowColumn instanceof WritableColumn)){
            // The row index is the last sub-identifier of the changed OID.
            OID rowId = new OID(new int[0], oid.last());
            DeviceTableRow deviceRow = (DeviceTableRow)(owner.deviceTable).getModel().getRow(rowId);
            // DeviceTableRow.applyChange passes the call to the column's apply with this row, so
            // the column decides how the device is updated.
            int status = deviceRow.applyChange((WritableColumn) rowColumn, oldVariable, newVariable);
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
        RowColumn rowColumn = (RowColumn)MibRegistry.getDeviceColumns().get(oidString);
        if((rowColumn != null) && (rowColumn instanceof WritableColumn)){
            OID rowId = new OID(new int[0], oid.last());
            DeviceTableRow deviceRow = (DeviceTableRow) owner.deviceTable.getModel().getRow(rowId);
            int status = deviceRow.validateChange((WritableColumn) rowColumn, oldVariable, newVariable);
            if(status != SnmpConstants.SNMP_ERROR_SUCCESS)
                mo.setDenyReason(status);

        }
    }

    @Override
    public void beforePrepareMOChange(MOChangeEvent mo) {

    }
}
