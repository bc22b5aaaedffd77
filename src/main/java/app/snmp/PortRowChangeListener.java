/*
 * Handles SET requests on the port table in the same two phases as the device table. The prepare
 * phase validates and the commit phase applies, and each reports a failing status as the deny
 * reason. Columns are looked up in the device column registry by the trimmed OID string, not in a
 * separate port registry. Rows are taken from owner.portTable and cast to DeviceTableRow.
 */
package app.snmp;

import org.snmp4j.agent.mo.MOChangeEvent;
import org.snmp4j.agent.mo.MOChangeListener;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

class PortRowChangeListener implements MOChangeListener {
    final SnmpAgentManager owner;
    PortRowChangeListener(SnmpAgentManager owner) {this.owner = owner;}

    @Override
    public void afterMOChange(MOChangeEvent mo) {
        OID oid = mo.getOID();
        String oidString = oid.trim().toString();
        Variable oldVariable = mo.getOldValue();
        Variable newVariable = mo.getNewValue();
        // Because the device column registry is used here, port columns must be registered there
        // under their column OID strings.
        RowColumn rowColumn = (RowColumn)MibRegistry.getDeviceColumns().get(oidString);
        if((rowColumn != null) && (rowColumn instanceof WritableColumn)){
            // The single-sub-identifier row OID must match how rows are indexed in portTable.
            OID rowId = new OID(new int[0], oid.last());
            DeviceTableRow portRow = (DeviceTableRow)(owner.portTable).getModel().getRow(rowId);
            int status = portRow.applyChange((WritableColumn) rowColumn, oldVariable, newVariable);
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
            // The cast requires portTable's model to hold DeviceTableRow rows.
            DeviceTableRow deviceRow = (DeviceTableRow) owner.portTable.getModel().getRow(rowId);
            int status = deviceRow.validateChange((WritableColumn) rowColumn, oldVariable, newVariable);
            if(status != SnmpConstants.SNMP_ERROR_SUCCESS)
                mo.setDenyReason(status);

        }
    }

    @Override
    public void beforePrepareMOChange(MOChangeEvent mo) {

    }
}
