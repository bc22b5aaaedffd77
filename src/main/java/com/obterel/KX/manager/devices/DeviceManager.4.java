package com.obterel.KX.manager.devices;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.security.ActionLevel;
import com.obterel.KX.manager.security.Authenticator2;
import com.obterel.KX.manager.security.Perm;
import com.obterel.KX.manager.session.KxSessionManager;
import com.obterel.KX.manager.session.SessionModes;
import com.obterel.KX.manager.session.SourceRef;
import app.vm.DeviceConfig;
import app.layout.OperationSet;
import app.layout.WallParams;
import app.event.EntityEvent;
import app.event.PresetEvent;
import app.event.EventManager;
import app.scheduler.Schedule;
import app.scheduler.ScheduleManager;
import user.User;

// Routes presets, groups and video walls to receivers and checks the caller's access to them.
public class DeviceManager {
	static final Logger logger = Log.getLogger(DeviceManager.class);
	public static int counter = 0;
	public final static Byte FLAG_1 = (byte) 0x01;
	public final static Byte FLAG_2 = (byte) 0x02;
	public final static Byte FLAG_16 = (byte) 0x10;
	public final static Byte FLAG_17 = (byte) 0x11;
	public final static Byte FLAG_32 = (byte) 0x20;

	public final static int BIT_8 = 8;
	public final static int BIT_1 = 1;
	public final static int BIT_2 = 2;

	public static final int BIT_256 = 0x100;
	public static final int ROLE_NINE = 9;
	public static final int VALUE_0 = 0;
	public static final byte[] ALL_FF_ADDRESS = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
	
	EventManager eventBus;
    private Authenticator2 permissions;
    private KxSessionManager sessionManager;
	private ScheduleManager deviceStore;
    final TransmitterList transmitters = new TransmitterList(this);
    private final DeviceList2 videoWalls = new DeviceList2(this);

    

	// Switches a multi-receiver to a group or target after checking the caller's access.
	private ResultCode sendToReceiver(DeviceProperties property, String deviceTarget, String targetId, int mode, int id,
			int outResIndex) {
		String sessionId = property.getName();
		int locationId = property.getLocationId();

		RxDevice receiver = getReceiver(deviceTarget);
		if (receiver != null && receiver.isMRReceiver()) {
			if (!receiver.isPowerOn())
				return ResultCode.DEVICE_IS_OFFLINE;
		} else
			return ResultCode.DEVICE_NOT_FOUND;
		Object operDevice;
		operDevice = findTarget(targetId, id);
		if (operDevice == null)
			return ResultCode.DEVICE_NOT_FOUND;
		ResultCode ret;
		if (operDevice instanceof DeviceConfig) {
			// only endpoint groups are access-checked
			DeviceConfig group = (DeviceConfig) operDevice;
			if (group.getType() == 4) {
				ret = checkGroupAccess(property, receiver, group);
				if (ret != ResultCode.SUCCESS)
					return ret;
			}
		} else {
			ret = checkDeviceAccess(property, receiver, (DeviceTarget) operDevice);
			if (ret != ResultCode.SUCCESS)
				return ret;
		}
		ServerMain.dispatchTask(
				new SwitchTask(this, locationId, receiver, sessionId, operDevice, property, mode, id, outResIndex));
		return ResultCode.SUCCESS;
	}
	

	// Resolves an id to a group or a target; with mode 1 a bound target yields its linked group.
	private Object findTarget(String targetId, int mode) {
		Object operDevice = null;
		if (DeviceConfig.isValidId(targetId)) {
			DeviceConfig group = ServerMain.getStatusMonitor().findConfig(targetId);
			if (group != null) {
				operDevice = group;
			} else if (DeviceConfig.isLinkId(targetId)) {
				String txId = DeviceConfig.toBaseId(targetId);
				TransmitterDevice tx = findTransmitter(txId);
				if (tx != null) {
					return ServerMain.getStatusMonitor().configForTransmitter(tx);
				} else
					return null;
			}
		}
		if (operDevice == null) {
			DeviceTarget target = (targetId != null) ? getTarget(targetId) : null;
			if (target == null) {
				return null;
			} else {
				String linkCnId = "";
				DeviceConfig linkGroup = null;
				if (target.isBound()) {
					try {
						TransmitterDevice tx = (TransmitterDevice) transmitters.getById(target.getTxId(0));
						if (tx != null) {
							if (tx.isLinkCNEn() && tx.getLinkCNID().length() > 0) {
								linkCnId = tx.getLinkCNID();
								linkGroup = ServerMain.getStatusMonitor().findConfig(linkCnId);
							} else if (tx.getDeviceModel().isLinkCapable()) {
								linkCnId = DeviceConfig.toLinkId(tx.getId());
								String ip = tx.getCP_ip_4();
								linkGroup = new DeviceConfig(linkCnId, tx.getName(), tx.getDescription(),
										3, (byte) 2, ip,
										tx.getCP_SrvP_Prog(), tx.getCP_SrvP_https(), 5, "", "",
										"", 1, "");
								linkGroup.setLinkTxId(tx.getId());
							}
						} else
							return null;
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}
				if (target.getDevKtype().equalsIgnoreCase("KX")) {
					return (linkCnId.length() > 0) ? linkGroup : null;
				} else {
					return ((linkCnId.length() == 0) ? ((mode == 1) ? null : target) : ((mode == 1) ? linkGroup : target));
				}
			}
		}
		return operDevice;
	}

    public byte getUserPerm(final User user, String targetId) {
        byte privilege = 0;
        if (!user.isAdmin()) {
            Perm perm = permissions.getUserPermission(user.getId(), targetId);
            if (perm != null) {
                privilege = perm.getValue();
            } else {
                privilege = ServerMain.getDatabaseService().getDefaultPerm();
            }
        } else {
            privilege = 31;
        }
        return privilege;
    }
	
	public byte getSessionPerm(String sessionId, String targetId) {
		byte privilege = 0;
		/*
		 * Permission: user$target becomes access right for session id
		 */
		User user = sessionManager.getLoginUserBySessionId(sessionId);
		if (user == null) {
			logger.debug("Cannot find login user in sessionid {}", sessionId);
			return privilege;
		} else {
			privilege = this.getUserPerm(user, targetId);
		}
		return privilege;
	}
	
	private boolean checkAccess(RxDevice receiver, String targetId, AccessMode mode) {
		if (mode != null && mode.hasFlag16()) {
			if (receiver.isLogined()) {
				return mode.includesMode(getSessionPerm(receiver.getSessionId(), targetId));
			} else {
				return false;
			}
		}
		return true;
	}
	
	public ResultCode checkDeviceAccess(DeviceProperties property, RxDevice receiver, DeviceTarget target) {
		AccessMode mode = property.getAccessMode();
		byte modeValue = property.getModeValue();
		int locationId = property.getLocationId();
		if (target == null)
			return ResultCode.SUCCESS;
		if (Streams.isBlank((byte) (target.getPowerOnMask() & modeValue)))
			return ResultCode.DEVICE_IS_OFFLINE;
		if (SessionModes.requiresAuth(locationId) && mode != null) {
			return checkAccess(receiver, target.getId(), mode) && mode.includesMode(target.getPerm()) ? ResultCode.SUCCESS
					: ResultCode.NOT_AUTHORIZED;
		} else {
			return ResultCode.SUCCESS;
		}
	}
	
	public ResultCode checkGroupAccess(DeviceProperties property, RxDevice receiver, DeviceConfig target) {
		AccessMode mode = property.getAccessMode();
		int locationId = property.getLocationId();
		if (target == null)
			return ResultCode.SUCCESS;
		if (SessionModes.requiresAuth(locationId) && mode != null) {
			return checkAccess(receiver, target.getId(), mode) && mode.includesMode(target.getPerm()) ? ResultCode.SUCCESS
					: ResultCode.NOT_AUTHORIZED;
		} else {
			return ResultCode.SUCCESS;
		}
	}
	
	/**
	 * Sends a target to a receiver, or to the receiver bound to the transmitter with that id.
	 */
	public ResultCode sendToDevice(DeviceProperties property, String targetId, DeviceTarget target) {
		RxDevice receiver = this.getReceiver(targetId);
		if (receiver == null) {
			try {
				TransmitterDevice tx = (TransmitterDevice) transmitters.getById(targetId);
				if (tx != null && tx.getBiTReceiver() != null) {
					RxDevice biRx = tx.getBiTReceiver();
					if (biRx.getId().equals(targetId)) {
						receiver = biRx;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		if (receiver == null)
			return ResultCode.DEVICE_NOT_FOUND;
		else if (!receiver.isPowerOn())
			return ResultCode.DEVICE_IS_OFFLINE;
		if (target == null) {
			if (SessionModes.requiresAuth(property.getLocationId())) {
				return ResultCode.TARGET_DOES_NOT_EXIST;
			}
		} else {
			ResultCode check = checkDeviceAccess(property, receiver, target);
			if (check != ResultCode.SUCCESS) {
				return check;
			}
		}
		ServerMain.dispatchTask(new ExecuteTask(this, property, receiver, target));
		return ResultCode.SUCCESS;
	}
	
	public void notifyResult(ResultHolder parent, String id, String op, ResultCode status) {
		if (op == null)		// nothing to do
			return;
		if (status == ResultCode.SUCCESS) {
			for (Device device : videoWalls.values()) {
				if (device != parent && device.hasProperty(id, op)) {
				}
			}
		}
		parent.setPropertyWithResult(id, op, status);
	}
	
	/*
	 * Video wall
	 */
	public ResultCode sendToPreset(DeviceProperties property, Device preset, String opGroup) {
		OperationSet operations = null;
		if (opGroup != null) {
			operations = new OperationSet(opGroup);
		}
		return applyPreset(property, preset, operations);
	}
	
	public ResultCode applyPreset(DeviceProperties property, Device device, OperationSet operations) {
		String sessionId = property.getName();
		AccessMode mode = property.getAccessMode();
		if (device == null)
			return ResultCode.NOTHING_TO_DO;
		WallParams params = device.getTvwallParams();
		if (params == null) {
			return ResultCode.PARAMETERS_ERROR;
		}
		PresetItem[] items = device.getItems();
		if (items == null || items.length <= 0) {
			return ResultCode.PRESET_NO_MAPPING;
		}
		int layout1 = params.getCurrentLayoutId();

		AccessMode except = ((!params.isBoundlessEnabled()) || mode == null) ? mode : mode.toShareIfExclusive();
		if (operations == null) {
			PresetItem item = items[0];
			String[] targets = item.getTargetIds();
			String operation = (targets != null && targets.length > 0) ? targets[0] : null;
			if (operation != null) {
				operations = new OperationSet(operation);
			}
		}
		DeviceProperties property2 = property.copy();
		property2.setAccessMode(except);
		property2.setModeValue((byte) 62);
		property2.setName(sessionId);
		
		ResultCode status = params.buildController(items[0].getRxids()).apply(property2, operations, device);
		
		// the layout changed, so the stored wall is refreshed
		if (layout1 != params.getCurrentLayoutId()) {
			synchronized (videoWalls) {
				try {
					videoWalls.refreshDevice(device);
				} catch (Exception e) {
				}
			}
		}
		return status;
	}
	
	public ResultCode sendOperation(String sessionId, String targetId, int mode) {
		DeviceProperties property = new DeviceProperties();
		property.setName(sessionId);
		property.setLocationId(mode);
		return routePreset(property, targetId, null);
	}
	
	public ResultCode sendByCode(Schedule schedule, String targetId, int mixMode) {
		String sessionId = deviceStore.getSchedulerSessionId(schedule);
		DeviceProperties property = new DeviceProperties();
		property.setName(sessionId);
		property.setLocationId(mixMode);
		return routePreset(property, targetId, null);
	}

	public ResultCode routePreset(DeviceProperties property, String targetId, String opGroup) {
		int locationId = property.getLocationId();
		String sessionId = property.getName();
		Device device = getPreset(targetId);
		if (device != null && device.isVideoWall()) {
			if (SessionModes.isDirect(locationId)) {
				return routeVideoWall(property, targetId, null);
			} else {
				return ResultCode.PARAMETERS_ERROR;
			}
		} else {
			eventBus.enqueue(new EntityEvent(SessionModes.requiresAuth(locationId) ? 2056
                    : 2058, device, sessionId));
		}
		// check the user's right to the preset
		ResultCode check = checkPresetAuth(sessionId, device);
		if (check != ResultCode.SUCCESS) {
			return check;
		} else {
			device.getStatus();
			return applyPresetItems(property, device, opGroup);
		}
	}
	
	public ResultCode checkPresetAuth(String sessionId, Device device) {
		if (device == null) {
			return ResultCode.PRESET_DOES_NOT_EXIST;
		}
		String userName = sessionManager.getUserIdBySessionId(sessionId);
		if (userName == null) {
			return ResultCode.NOT_AUTHORIZED;
		}else{
			ActionLevel level = permissions.getActionLevel(userName, device.getId());
			return (level != null) && !level.isDenied() ? ResultCode.SUCCESS : ResultCode.NOT_AUTHORIZED;
		}
	}
	
	public ResultCode routeVideoWall(DeviceProperties property, String targetName, OperationSet operations) {
		String sessionName = property.getName();
		int locationId = property.getLocationId();
		AccessMode mode = property.getAccessMode();

		Device device = getPreset(targetName);
		eventBus.enqueue(new EntityEvent(SessionModes.requiresAuth(locationId) ? 2060 : 2062, device, sessionName));
		ResultCode check = checkVideoWallAuth(sessionName, device,locationId, mode, operations).getSource();
		if (check != ResultCode.SUCCESS) {
			return check;
		} else {
			device.getStatus();
			if (mode == null) {
				mode = new AccessMode(device.getDefaultConnMode());
			}
			DeviceProperties property2 = property.copy();
			property2.setAccessMode(mode);
			return applyPreset(property2, device, operations);
		}
	}
	
	public SourceRef checkVideoWallAuth(String sessionName, Device device,int locationId, AccessMode mode, OperationSet operations) {
		if (device == null) {
			return new SourceRef(ResultCode.PRESET_DOES_NOT_EXIST);
		}
		if (!device.isVideoWall()) {
			return new SourceRef(ResultCode.PARAMETERS_ERROR);
		}
		/*
		 * Get user; return if no such user. Permission: user$target becomes access
		 * right for session id
		 */
		String userName = sessionManager.getUserIdBySessionId(sessionName);
		if (userName == null) {
			return new SourceRef(ResultCode.NOT_AUTHORIZED, sessionName, 0);
		} else {
			ActionLevel level = permissions.getVideoWallActionLevel(userName, device.getId());
			if (level != null && !level.isDenied()) {
				if (SessionModes.requiresAuth(locationId)) {
					// check relations
					int level1 = level.getLevel();
					DeviceTarget[] targets = collectOperationDevices(operations);
					if (targets.length == 0) {
						return new SourceRef(ResultCode.PARAMETERS_ERROR);
					}
					StreamStatusMask stat = new StreamStatusMask();
					String[] exceptions = device.getVideoWallRxIds();
					ConnectRelationManager crm = ConnectRelationManager.getInstance();
					for (DeviceTarget target : targets) {
						Perm p1 = permissions.getTargetPermission(userName, target.getId());
						if (p1 != null) {
							level1 = level1 & p1.getValue();
						}
						TargetGroup relation = crm.findEndRelation(target);
						if (relation != null) {
							stat.merge(relation.getReceiversExcluding(exceptions));
						}
					}
					int combined = stat.combined();
					combined = StreamStatusMask.normalizeStatus(combined);
					if (combined == 65536)
						return new SourceRef(ResultCode.NOT_AUTHORIZED, sessionName, 0);
					combined = expandPermBits(combined) & ((level1 << 1) | 0x01);
					if (!mode.includesMode((byte) (combined / 2))) {
						return new SourceRef(ResultCode.NOT_AUTHORIZED, sessionName, combined);
					} else {
						return new SourceRef(ResultCode.SUCCESS);
					}
				} else {
					return new SourceRef(ResultCode.SUCCESS);
				}
			} else {
				return new SourceRef(ResultCode.NOT_AUTHORIZED, sessionName, 0);
			}
		}
	}
	
	// Maps the combined stream status to the permission bits it allows.
	private int expandPermBits(int combined) {
		int perm = 0;
		if (combined == 0) {
			perm |= 30;
		}else if (combined == 1) {
			perm |= 14;
		}else if ((combined & 0x6) == 0x6) {
			perm |= 2;
		}else if ((combined & 0x2) == 0x2) {
			perm |= 6;
		}else if ((combined & 0x4) == 0x4) {
			perm |= 10;
		}
		return perm;
	}

	public SourceRef routeVideoWallChecked(DeviceProperties property, String targetName, OperationSet operations) {
		int locationId = property.getLocationId();
		AccessMode mode = property.getAccessMode();
		String sessionId = property.getName();
		Device device = getPreset(targetName);

		SourceRef authorized = checkVideoWallAuth(sessionId, device, locationId, mode, operations);
		if (authorized.getSource() != ResultCode.SUCCESS) {
			return authorized;
		} else {
			device.getStatus();
			if (mode == null) {
				mode = new AccessMode(device.getDefaultConnMode());
			}
        ResultCode result = this.applyPreset(property, device, operations);
        return new SourceRef(result);
		}
	}
	
	/*
	 * Runs every item of a preset: video walls, straight switches and layouts.
	 */
	public ResultCode applyPresetItems(DeviceProperties property, Device preset, String opGroup) {
		int locationId = property.getLocationId();
		AccessMode mode = property.getAccessMode();
		if (mode == null) {
			mode = new AccessMode(preset.getDefaultConnMode());
		}
		if (SessionModes.requiresAuth(locationId)) {
			if (mode.hasFlag32()) {
				locationId = 1;
			}else {
				locationId = 5;
			}
		}
		String oldTxId = preset.getConnecting();
		PresetItem[] items = preset.getItems();
		if (items == null || items.length == 0) {	// empty preset
			return ResultCode.PRESET_NO_MAPPING;
		}
		boolean error = true;
		ResultCode status = ResultCode.SUCCESS;
		if (locationId != 2) {
			preset.clearBindings();
		}
		
		DeviceProperties property2 = property.copy();
		property2.setAccessMode(mode);
		property2.setLocationId(locationId);
		if (preset.isVideoWall()) {
			ResultCode status1 = sendToPreset(property2, preset, opGroup);
			if (status1 == ResultCode.SUCCESS) {
				error = false;
			} else {
				status = (status == ResultCode.SUCCESS) ? status1 : status;
			}
		} else if (preset.getType() == 1) {
			for (PresetItem item : items) {
				String[] screenIds = item.getRxids();
				String[] operations = item.getTargetIds();
				if (screenIds == null || screenIds.length == 0) {
					continue;
				}
				if (item.getPresetItemType() == 1) {
					String targetId = (operations != null && operations.length > 0) ? operations[0] : null;
					DeviceProperties property3 = property2.copy();
					property3.setModeValue((byte) 62);
					for (String targetName : screenIds) {
						ResultCode status1;
						if (SessionModes.requiresAuth(locationId)) {
							notifyResult(preset, targetName, targetId, ResultCode.SUCCESS);
						}
						status1 = sendCommandToTarget(property3, targetName, targetId);
						if (status1 == ResultCode.SUCCESS) {
							error = false;
						} else {
							status = (status == ResultCode.SUCCESS) ? status1 : status;
						}
						if (SessionModes.requiresAuth(locationId)) {
							preset.setPropertyWithResult(targetName, targetId, status1);
						}
					}
				} else {
					Device preset1 = this.getPreset(screenIds[0]);
					ResultCode status1 = null;
					OperationSet operations1 = item.getLayoutOperation();
					if (operations1 != null) {
						if (hasOperations(operations1)) {
							status1 = applyPreset(property2, preset1, operations1);
						} else {
							continue;
						}
					} else {
						status1 = sendToPreset(property2, preset1, opGroup);
					}
					if (status1 == ResultCode.SUCCESS) {
						error = false;
					} else {
						status = (status == ResultCode.SUCCESS) ? status1 : status;
					}
				}
			}
		} else {
			return ResultCode.UNIMPLEMENTED;
		}
		if (error) {
			return status;
		} else {
			int status1 = preset.getStatus();
			int status2 = status1;
			switch (locationId) {
			case 1:
				status2 = 1;
				break;
			case 2:
				status2 = 2;
				break;
			case 3:
				status2 = 3;
				break;
			case 4:
				status2 = 0;
			}
			if (status2 != status1) {
				preset.setStatus(status2);
			}
			if (status2 != status1 || oldTxId != preset.getConnecting()) {
				eventBus.enqueueForSession(new PresetEvent(2052, preset), property.getName());
			}
			return ResultCode.SUCCESS;
		}
	}

	private boolean hasOperations(OperationSet operations1) {
		if (operations1 != null) {
			Map operationMap = operations1.operationMap;
				if (operationMap != null && operationMap.size() > 0) {
				for (String[] ids : (Collection<String[]>) operationMap.values()) {
					if (ids != null && ids.length > 0) {
						for (int i = 0; i < ids.length; i++) {
							DeviceTarget device = this.getTargetSynced(ids[i]);
							if (device != null) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	private DeviceTarget[] collectOperationDevices(OperationSet operations) {
		ArrayList<DeviceTarget> deviceTargets = new ArrayList<>();
		if (operations != null) {
			Map operationMap = operations.operationMap;
			if (operationMap != null && operationMap.size() > 0) {
				for (String[] ids : (Collection<String[]>) operationMap.values()) {
					if (ids != null && ids.length > 0) {
						for (int i = 0; i < ids.length; i++) {
							DeviceTarget device = this.getTargetSynced(ids[i]);
							if (device != null) {
								deviceTargets.add(device);
							}
						}
					}
				}
			}
		}
		return deviceTargets.toArray(new DeviceTarget[0]);
	}

}
