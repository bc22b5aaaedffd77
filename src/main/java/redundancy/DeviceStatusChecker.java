/*
 * Device visitor that powers off each visited device and returns its result; a null device counts
 * as success.
 */
package redundancy;

import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.DeviceVisitor;
import com.obterel.KX.manager.main.ResultCode;

class DeviceStatusChecker implements DeviceVisitor {
    final ServerGroup manager;

    DeviceStatusChecker(ServerGroup manager) {
        this.manager = manager;
    }

    @Override
    public ResultCode visit(DeviceBase2 device) {
        if (device != null) {
            return device.powerOff();
        }
        return ResultCode.SUCCESS;
    }
}
