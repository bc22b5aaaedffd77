/*
 * Writable video-type property of a device table row. Reads treat the row's device as a
 * TransmitterDevice, checks accept only values from that device's valid type list, and applying
 * the value saves the "VideoType" property.
 */
package app.snmp;

import com.obterel.KX.manager.devices.TransmitterDevice;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class VideoTypeObject extends PropertyBase {
    VideoTypeObject() {
        super();
        index = 24;
        syntax = SMIConstants.SYNTAX_INTEGER;
    }

    @Override
    public Variable getValue(DeviceTableRow row) {
        TransmitterDevice device = (TransmitterDevice)row.device;
        int[] values = device.getValidVideoTypes();
        
        // a single supported type is reported regardless of the stored one
        if (values != null && values.length == 1) {
            // For example, valid types {3} yield 3 even when the stored type is 1.
            return new Integer32(values[0]);
        }
        
        return new Integer32(device.getVideoType());
    }

    @Override
    protected int validateValue(Variable var) {
        TransmitterDevice device = (TransmitterDevice)this.device;
        return validateEnum(var, device.getValidVideoTypes());
    }
    
    @Override
    protected int applyValue() {
        return saveProperty("VideoType");
    }
}
