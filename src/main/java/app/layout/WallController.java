/*
 * Carries out a layout switch on a video wall. It picks the layout, walks the session's
 * receiver-to-screen map, resolves which target each receiver should show, and hands each
 * connection to a WallSwitchTask dispatched through ServerMain. Loop results are folded into one
 * ResultCode, while the actual connection outcome arrives later through the settings callback. The
 * session's target map must already exist; WallParams.buildController ensures this by applying
 * screen ids first.
 */
package app.layout;

import com.obterel.KX.manager.devices.ConnectNode;
import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.devices.DeviceProperties;
import com.obterel.KX.manager.devices.DeviceSettingsStore;
import com.obterel.KX.manager.devices.DeviceTarget;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.session.LocationTypes;
import geometry.SessionState;
import encoding.StringUtils2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WallController {
	/**
	 * Taken once at construction; WallSwitchTask reaches the device manager through this field to
	 * notify results.
	 */
	protected DeviceManager deviceManager = ServerMain.getDeviceManager();
    protected	 Layout  layout;
    protected         WallParams params;
    protected       WallSession session;
    
    public WallController(WallSession session) {
        this.session = session;
        this.params  = session.getParams();
    }

    /**
     * Layout priority is the request's inline layout, then its layoutId when not -1, then the
     * default layout, which also covers an unknown id. For example, layoutId 4 with no layout 4
     * saved switches with the default.
     */
    public ResultCode apply(DeviceProperties source,
                                       OperationSet     switchData,
                                DeviceSettingsStore settings)
    {
        Map<Integer, String[]> mapping = null;
        Layout layout = null;
        if (switchData != null) {
            mapping = switchData.operationMap;
            if (switchData.layout != null) {
                layout = switchData.layout;
            } else if (switchData.layoutId != -1) {
                layout = params.getLayout(switchData.layoutId);
            }
        }
        if (layout == null) {
            layout = params.getDefaultLayout();
        }
        // Only sources whose location requires a target record the request in params, which
        // changes the current layout id used for screen descriptors.
        if (LocationTypes.requiresTarget(source.getLocationId())) {
            if (switchData != null) {
                params.applyLayoutRequest(switchData);
            }
        } 
        return switchAll(source, layout, mapping, settings);
    }
    
    public ResultCode switchToDefaultLayout(DeviceProperties       source,
                                       DeviceSettingsStore settings) {
        params.setCurrentLayoutId(params.defaultLayoutId);
        return switchAll(source, params.getDefaultLayout(), null, settings);
    }

    /**
     * result keeps the first non-success code seen, so later successes never overwrite it. Offline
     * receivers and malformed entries do not count as work, so if every receiver is offline the
     * call returns NOTHING_TO_DO rather than DEVICE_IS_OFFLINE. Each map value is the pair of
     * screen ids on the receiver's two ports.
     */
    public ResultCode switchAll(DeviceProperties source,
                                           Layout layout,
                       Map<Integer,String[]> remapping,
                          DeviceSettingsStore settings)
    {
        ResultCode result  = ResultCode.SUCCESS;
        ResultCode tmp     = result;
        boolean	   nothingToDo = true;
        
        for (Map.Entry<String, int[]> entry : session.getTargetMap().entrySet()) {
            String 	 receiverId = entry.getKey();
            RxDevice receiver   = deviceManager.getReceiver(receiverId);
        	if(receiver == null || receiver.isPowerOn() == false) {
        		tmp = ResultCode.DEVICE_IS_OFFLINE;
        		if (result == ResultCode.SUCCESS){
					result = tmp;
				}
            }else {
            	int[] coordinates = entry.getValue();
                if (coordinates == null || coordinates.length != 2) {
                     tmp = ResultCode.PARAMETERS_ERROR;
                     if (result == ResultCode.SUCCESS) {
                        result = tmp;
                    }
                } else { 
                  TargetResolution resolved = session.resolveTargets(coordinates, layout, remapping);
                  // A null resolution means neither port matched a target, so the receiver is
                  // skipped without changing result.
                  if (resolved != null) {
                      String 		 targetId = resolved.target;
                      DeviceTarget switchTo = (StringUtils2.isEmpty(targetId)) ? null : deviceManager.getTarget(targetId);
                      
                      // An empty resolved id gives a null switchTo, which is accepted only for
                      // locations that do not require a target.
                      if (LocationTypes.requiresTarget(source.getLocationId()) && (switchTo == null)) { 
                          tmp = ResultCode.TARGET_DOES_NOT_EXIST;
                      } else {
                          tmp = switchDevice(source, receiver, switchTo, resolved, settings);
                      }
                      if (result == ResultCode.SUCCESS) {
                          result = tmp;
                      }
                      nothingToDo = false;
                  }
               }
        	}
        }
        if (nothingToDo) {
            result = ResultCode.NOTHING_TO_DO;
        }
        return result;
    }

    
    /**
     * Access is checked only when a target exists. The switch itself runs asynchronously, so
     * SUCCESS here only means the task was queued.
     */
    public ResultCode switchDevice(DeviceProperties   source,
            									  RxDevice monitor,
            								    DeviceTarget device,
                       TargetResolution resolved,
                          DeviceSettingsStore settings)
    {
         if (device != null) {
             ResultCode validation = deviceManager.checkDeviceAccess(source, monitor, device);
             if (validation != ResultCode.SUCCESS) {
                 return validation;
             }
         }
         WallSwitchTask dispatch = new WallSwitchTask(this, monitor, source, resolved, device, settings);
         ServerMain.dispatchTask(dispatch);
         return ResultCode.SUCCESS;
       }
    
    /**
     * Builds one ConnectNode per receiver that has a two-element entry, converting each screen id
     * to its position in the session's screen list. A port marked -1 keeps a null descriptor.
     * Focus takes getBoundlessMode, which is 0 while the boundless switch is off.
     */
    public List<ConnectNode> getNodes() {
    	Map<String, int[]> targetMap = session.getTargetMap();
        List<ConnectNode> mappings = new ArrayList<ConnectNode>();
        int dimensionX = params.dimensionX;
        int dimensionY = params.dimensionY;
        for (Map.Entry<String, int[]> entry : targetMap.entrySet()) {
            String deviceId = entry.getKey();
            int[] cellIndexes = entry.getValue();
            if (cellIndexes == null || cellIndexes.length != 2) {
                continue;
            }
            SessionState[] screenDescriptors = new SessionState[2];
            for (int i = 0; i < 2; i++) {
                if (cellIndexes[i] != -1) {
                    screenDescriptors[i] = new SessionState(session.indexOfScreen(cellIndexes[i]), dimensionX, dimensionY);
                }
            }
            ConnectNode mapping = new ConnectNode(deviceId, screenDescriptors);
            mapping.setPosition(dimensionX, dimensionY);
            mapping.setFocus(params.getBoundlessMode());
            mappings.add(mapping);
        }
        return mappings;
    }
    
    
}
