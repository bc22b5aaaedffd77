/*
 * Exposes one device as a row of an SNMP4J mutable table, with the column set chosen from the
 * device's concrete type when the row is built. Reads go through getValue, which passes the row to
 * the matching RowColumn so that the column computes its value from the device. Writes are not
 * stored in the row. The row-change listeners route them through validateChange and applyChange to
 * a WritableColumn. The row's hash identity comes only from its index OID.
 */
package app.snmp;

import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.TransmitterDevice;
import org.snmp4j.agent.mo.MOMutableTableRow;
import org.snmp4j.agent.mo.MOTableRow;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class DeviceTableRow implements MOMutableTableRow {
    private RowColumn[] rowColumns;
    private int columnCount;
    protected OID index;
    protected DeviceBase2 device;

    public DeviceTableRow(OID rowIndex, DeviceBase2 device) {
        this.index = rowIndex;
        this.device = device;
        // Only RxDevice and TransmitterDevice get a column set and a count. The Rx test runs
        // first, so a device that is both gets the Rx columns.
        if (this.device instanceof RxDevice){
            rowColumns = MibRegistry.getRxDeviceColumns();
            columnCount = MibRegistry.rxDeviceColumnCount;
        }
        else if (this.device instanceof TransmitterDevice){
            rowColumns = MibRegistry.getTransmitterColumns();
            columnCount = MibRegistry.transmitterColumnCount;
        }
    }

    @Override
    public MOTableRow<Variable> getBaseRow() {
        return null;
    }

    @Override
    public void setBaseRow(MOTableRow row) {

    }

    @Override
    public OID getIndex() {
        return index;
    }

    @Override
    public Variable getValue(int column) {
        Variable value = null;
        // The column number indexes rowColumns directly, so it must be below the array length. An
        // empty slot gives a null value.
        RowColumn rowColumn = rowColumns[column];
        if (rowColumn != null) {
            value = rowColumn.getValue(this);
        }
        return value;
    }

    @Override
    public void setValue(int column, Variable value) {
        RowColumn rowColumn = rowColumns[column];
        if (rowColumn != null) {
            // Values are not written back into the row.
        }
    }

    public int validateChange(WritableColumn rowColumn, Variable oldValue, Variable newValue) {
        // Passing this row lets the column reach the device and index when it checks or applies
        // the value. The returned int is an SNMP error status.
        return rowColumn.validate(this, oldValue, newValue);
    }

    public int applyChange(WritableColumn rowColumn, Variable oldValue, Variable newValue) {
        return rowColumn.apply(this, oldValue, newValue);
    }

    @Override
    public int size() {
        return columnCount;
    }

    @Override
    public int hashCode() {
        return index.hashCode();
    }

    @Override
    public String toString() {
        return "DeviceMOTableRow[" + describe() + "]";
    }

    private String describe() {
        StringBuffer result = new StringBuffer();
        result.append("index=");
        result.append(index);
        result.append(",values=[");
        // For example, index 3, id 7 and name A give DeviceMOTableRow[index=3,values=[7]A].
        result.append(device.getId());
        result.append("]");
        result.append(device.getName());
        return result.toString();
    }

}
