/*
 * A Runnable that performs one receiver's switch off the caller's thread. Depending on the
 * requester's location and the resolved grouping, it sends a login-required message, makes a
 * grouped connection, makes a grid-page connection with cell positions, or makes a single
 * connection. A failed connection is reported through the settings store.
 */
package app.layout;

import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.devices.DeviceProperties;
import com.obterel.KX.manager.devices.DeviceSettingsStore;
import com.obterel.KX.manager.devices.DeviceTarget;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.session.LocationTypes;

class WallSwitchTask implements Runnable {
    final DeviceTarget  			 targetDevice;
    final TargetResolution 							  targets;
    final RxDevice													    device;
    final DeviceProperties										requester;
    final DeviceSettingsStore										 callback;
    final WallController					   controller;
    
    WallSwitchTask(WallController controller,
    						   RxDevice device,
    			   DeviceProperties requester,
    			    TargetResolution targets,
    			      DeviceTarget targetDevice,
    			        DeviceSettingsStore callback)
    {
         this.controller = controller;
         this.device 		    = device;
         this.requester    = requester;
         this.targets				 = targets;
         this.targetDevice = targetDevice;
         this.callback     = callback;
    }
    
    @Override
    public void run() {
        String srcDeviceId = device.getId();
        byte modeValue = requester.getModeValue();
        // For dual-video receivers, a port that resolved to no id clears bit 0x02 (first port) or
        // bit 0x20 (second port) in the local mode value.
        if (device.isDualVideo()) {
            String[] deviceIds = targets.ids;
            if (deviceIds != null) {
                if (deviceIds[0] == null) {
                    modeValue = (byte)(modeValue&~0x02);
                }
                if (deviceIds[1] == null) {
                    modeValue = (byte)(modeValue&~0x20);
                }
            }
        }
        ResultCode result;
        // Location id 2 only sends the receiver a login-required message with the requester's
        // name; no connection is attempted.
        if(requester.getLocationId() == 2){
        	device.sendLoginRequired(false, requester.getName());
        }else if (LocationTypes.requiresTarget(requester.getLocationId())) {
            // When dispatched by switchAll, targetDevice is non-null on this path, because
            // switchAll stops with TARGET_DOES_NOT_EXIST instead. SUCCESS is notified before
            // connecting, and a later failure is reported separately through setPropertyWithResult.
            String remoteDeviceId = targetDevice.getId();
            controller.deviceManager.notifyResult((Device) callback, srcDeviceId, remoteDeviceId, ResultCode.SUCCESS);
            boolean 		 singleConnect = true;
            result = ResultCode.SUCCESS;
            // A grouped connection applies to grouping type 2, or to type 3 on a dual-video
            // receiver. A PlacedPage without a grid falls back to the single connection.
            if ((targets.group != null) && ((targets.group.groupingType == 2) ||
                (targets.group.groupingType == 3 && device.isDualVideo())))
            {
            	/**
            	 * 分组连接：网格页布局带单元位置连接，否则按分组连接；
            	 * 网格页未设置时退回单链接
            	 */
                if (targets instanceof PlacedPage) {
                    PlacedPage grid = (PlacedPage)targets;
                    if (grid.grid == null) {
                        singleConnect = true;
                    } else {
                        requester.setDescription("11112222");
                        result = device.connectWithFlags
                            (requester, targetDevice, grid.grid, grid.cellPositions[0], grid.cellPositions[1]);
                        singleConnect = false;
                    }
                } else {
                    requester.setDescription("11112222");
                    result = device.connectStub(requester, targetDevice, targets);
                    singleConnect = false;
                }
            }
            if (singleConnect) {
                modeValue |= 0x22;
                requester.setDescription("11112222");
                result = device.execute(requester, targetDevice);
            }
            if (result != ResultCode.SUCCESS) {
                callback.setPropertyWithResult(srcDeviceId, remoteDeviceId, result);
            }
        } else {
        	// Locations that need no target execute directly, and the result is not checked.
        	requester.setDescription("11112222");
            device.execute(requester, targetDevice);
        }
    }
}
