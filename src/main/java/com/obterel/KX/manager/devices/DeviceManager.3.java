/*
 * Keeps the receivers, transmitters, targets and presets (including video walls) in their own
 * lists, all built around this manager, and reports every change as an event through the event
 * bus, usually queued for the session that caused it. Receiver lookups try several sources in
 * turn: the receiver list, the shared id map, and then a transmitter's bidirectional receiver.
 * Routing checks an access mode against each target's status before handing the request to a
 * multi-view group or straight to the device. Preset changes run in a fixed order: update the list
 * under its lock, queue an event, relink video walls, reconnect powered receivers, reapply
 * permissions, and finally adjust schedule registration. Permission reads and writes go to the
 * Authenticator2 instance.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.security.ActionLevel;
import com.obterel.KX.manager.security.Authenticator2;
import com.obterel.KX.manager.security.FullPermissions;
import com.obterel.KX.manager.security.PermissionRecord;
import com.obterel.KX.manager.security.PermissionSet;
import com.obterel.KX.manager.security.PresetPermData;
import com.obterel.KX.manager.session.KxSessionManager;
import com.obterel.KX.manager.session.SourceRef;
import app.devicedb.ServiceException;
import app.event.DeviceEvent;
import app.event.EventManager;
import app.event.PresetEvent;
import app.event.TargetEvent;
import app.manager.facade.QueryParams;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import app.layout.DisplayTarget;
import app.layout.OperationSet;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import app.scheduler.ScheduleManager;
import users.User;

public class DeviceManager {
	
	static final Logger logger = Log.getLogger(DeviceManager.class);

	public static int counter = 0;

	public static final Byte FLAG_1 = (byte) 0x01;
	public static final Byte FLAG_2 = (byte) 0x02;
	public static final Byte FLAG_17 = (byte) 0x11;
	public static final Byte FLAG_18 = (byte) 0x12;
	public static final Byte FLAG_32 = (byte) 0x20;

	public static final String DEFAULT_ID = "0000000000000000";

	/**
	 * Single-bit masks whose names give their value. For example, 1 << 3 is 8 and 1 << 9 is 512.
	 */
	public static final int BIT_8 = 1 << 3;

	public static final int BIT_1 = 1;

	public static final int BIT_2 = 1 << 1;

	public static final int BIT_4_ALT = 1 << 2;

	public static final int BIT_16 = 1 << 4;

	public static final int BIT_32 = 1 << 5;

	public static final int BIT_64 = 1 << 6;

	public static final int BIT_128 = 1 << 7;

	public static final int BIT_256 = 1 << 8;

	public static final int BIT_512 = 1 << 9;
	
	/**
	 * As an int this is -16. ANDing a value with it clears the low four bits, so 0x2B becomes
	 * 0x20.
	 */
	public static final int MASK_NEG16 = 0xFFFFFFF0;

	public static final int ROLE_NINE = 9;

	/**
	 * This is Integer.MAX_VALUE minus 2, one below LIMIT_HIGH.
	 */
	public static final int ERR_SECOND = 0x7FFFFFFD;

	public static final int LIMIT_HIGH = 0x7FFFFFFE;

	/**
	 * Bit 15 alone, decimal 32768.
	 */
	public static final int FLAG_32768 = 0x8000;

	EventManager eventBus;

	private Authenticator2 permissions;

	private KxSessionManager sessionManager;

	private ScheduleManager deviceStore;

	/**
	 * Each device list is built with this manager, so its own code can call back into the manager.
	 */
	final TransmitterList transmitters = new TransmitterList(this);

	private final ReceiverList receivers = new ReceiverList(this);

	final TargetList targets = new TargetList(this);

	private final DeviceList2 videoWalls = new DeviceList2(this);

	/**
	 * A concurrent map of devices by id. findReceiver falls back to it when the receiver list has
	 * no match.
	 */
	private final ConcurrentHashMap<String, DeviceBase2> devicesById = new ConcurrentHashMap<String, DeviceBase2>();
	/**
	 * Scheduled presets are registered here when created or saved and unregistered when replaced
	 * or removed.
	 */
	private ConnectRequestDispatcher deviceListener = new ConnectRequestDispatcher(this);

	private static Integer lastIndex = -1;
	
	/**
	 * The result array is sized for every receiver, filled only with powered ones, then trimmed by
	 * copyOf. With five receivers of which two are powered, the result has length 2.
	 */
	public RxDevice[] getPoweredReceivers() {
		Collection<RxDevice> rxes = receivers.values();
		RxDevice[] result = new RxDevice[rxes.size()];
		int cnt = 0;
		for (RxDevice rx : rxes) {
			if (rx.isPowerOn())
				result[cnt++] = rx;
		}
		return Arrays.copyOf(result, cnt);
	}

	/**
	 * The array is sized for receivers plus transmitters, because each transmitter adds at most
	 * its one bidirectional receiver. An entry counts only if it is powered and has a session id.
	 */
	public RxDevice[] getActiveReceivers() {
		Collection<RxDevice> rxes = receivers.values();
		Collection<TransmitterDevice> txes = transmitters.values();
		RxDevice[] result = new RxDevice[rxes.size() + txes.size()];
		int cnt = 0;
		for (RxDevice rx : rxes) {
			if (rx.isPowerOn() && rx.getSessionId() != null)
				result[cnt++] = rx;
		}
		for (TransmitterDevice tx : txes) {
			RxDevice rx = tx.getBiTReceiver();
			if (rx != null && rx.isPowerOn() && rx.getSessionId() != null)
				result[cnt++] = rx;
		}
		return Arrays.copyOf(result, cnt);
	}

	public RxDevice getReceiver(String id) {
		try {
			// A ServiceException is printed and turned into null, so callers cannot tell a missing
			// receiver from a failed lookup.
			return receivers.getById(id);
		} catch (ServiceException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Tries three sources in order: the receiver list, the devicesById map (only if that entry is
	 * a receiver), and then a transmitter with the same id.
	 */
	public RxDevice findReceiver(String rxId) {
		try {
			RxDevice rx = receivers.getById(rxId);
			if (rx != null)
				return rx;
		} catch (ServiceException e) {
			e.printStackTrace();
			return null;
		}
		DeviceBase2 device = devicesById.get(rxId);
		if (device != null && device.isReceiver()) {
			return (RxDevice) device;
		}
		try {
			TransmitterDevice tx = transmitters.getById(rxId);
			if (tx != null) {
				RxDevice rx = tx.getBiTReceiver();
				if (rx != null) {
					// A transmitter's bidirectional receiver is returned only when its own id
					// equals the requested id. Otherwise the result is null.
					if (!rx.getId().equals(rxId))
						return null;
					return rx;
				}
			}
		} catch (Exception e) {
			// Failures in the transmitter lookup are printed and end in null, not in an exception.
			e.printStackTrace();
		}
		return null;
	}

	public RxDevice wakeReceiver(String sessionId, String rxId) {
		RxDevice rx = findReceiver(rxId);
		if (rx != null && rx.isPowerOn()) {
			rx.refreshStatus();
		}
		return rx;
	}

	public RxEntry getReceiverAuth(String sessionId, String rxId) {
		// If the permission lookup throws, the result is still returned, with its perm left unset.
		RxEntry result = new RxEntry();
		RxDevice rx = findReceiver(rxId);

		if (rx == null)
			return null;
	
		if (rx != null && rx.isPowerOn()) {
			rx.refreshStatus();
		}
		result.rx = rx;
		try {
			result.perm = permissions.getRxPermission(rxId);
		} catch (ServiceException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public void addReceiver(RxDevice addedRx) throws ServiceException {
		// If addNew throws, setManaged is never reached, so a receiver is marked managed only
		// after the list accepts it.
		receivers.addNew(addedRx);
		addedRx.setManaged(true);
	}
	
	private RxDevice attachReceiver(String sid, RxDevice rx) {
		// The session is assigned first, so the state notification, sent only for powered
		// receivers, sees it.
		assignSession(rx, sid);
		if (rx.isPowerOn()) {
			notifyReceiverState(rx, 0);
		}
		return rx;
	}

	public RxDevice addReceivers(String sessionId, String rxIds) {
		// rxIds is a comma-separated list. One receiver is attached at once and returned. Several
		// are handed to scheduleForReceivers with a DeviceActionHandler and give null, as does no
		// match.
		RxDevice[] rxList = getReceiversByIds(rxIds.split(","));
		if (rxList.length == 1) {
			return attachReceiver(sessionId, rxList[0]);
		} else if (rxList.length > 1) {
			scheduleForReceivers(rxList, new DeviceActionHandler(this,
					sessionId), 100);
		}
		return null;
	}

	public ResultCode dispatchTargets(String sessionId, String rxIds,
			QueryParams params) {
		// The local array hides the targets field. Every matching device gets an event queued for
		// the session before the devices are dispatched.
		DeviceBase2[] targets = findDevicesByFilter(2147483639, rxIds);
		for (int i = 0; i < targets.length; i++) {
			DeviceBase2 sink = targets[i];
			this.eventBus.enqueueForSession(new DeviceEvent(276, sink),
					sessionId);
		}
		ResultCode result = dispatchToDevices(targets, params, sessionId);
		return result;
	}
	
	public ResultCode sendControlCommand(String operation, String receiverId, boolean isUp){
		// isUp selects location id 4, otherwise 3. The operation name and a fixed mode value go
		// into the same properties, and no target id is passed.
		int devPower = isUp ? 4 : 3;
		DeviceProperties props = new DeviceProperties();
		props.setLocationId(devPower);
		props.setName(operation);
		props.setModeValue(Byte.valueOf((byte) 62));
		return operateDevice(props, receiverId, null);
		
	}

	public SourceRef routeSession(DeviceProperties props,
			String receiverId, String fragmentId, String fromWallId, int toWallId, int gridId, int rxTitleMode) {
		String sourceId = props.getName();
		byte modeValue = props.getModeValue();
		AccessMode mode = props.getAccessMode();
		RxDevice rx = getReceiver(receiverId);
		if (rx != null && rx.isMRReceiver()) {
			// A negative toWallId means the receiver's main monitor index is used instead.
			if(toWallId < 0) toWallId = rx.getmrMainMonitorIndex();
			return new SourceRef(routeToMrReceiver(props, receiverId, fragmentId, toWallId, gridId, rxTitleMode));
		}
		// Receivers without multi-room support are tried as a display target first. Only if none
		// is found does the access check against accessible targets apply.
		DisplayTarget sink = findDisplayTarget(receiverId);
		if (sink != null) {
			OperationSet op = sink.createOperation(fragmentId, mode, modeValue);
			return applyOperation(props, sink.device.getId(), op);
		}
		DeviceTarget[] pcs = getAccessibleTargets(receiverId, sourceId, fromWallId);
		boolean accessible = false;
		for (DeviceTarget pc : pcs) {
			if (fragmentId.equals(pc.getId())) {
				// Integer division takes the status from the high byte, and half of it is tested
				// as the mode. For example, 2560 gives status 10, which is tested as mode 5.
				int status = pc.getTypeNStatusExt() / 256;
				accessible = mode.includesMode((byte)(status / 2));
				if (!accessible)
					return new SourceRef(ResultCode.NOT_AUTHORIZED,
							sourceId, status);
			}
		}
		// If no accessible target has fragmentId as its id, the route fails as a missing target
		// rather than as unauthorized.
		if (!accessible)
			return new SourceRef(ResultCode.TARGET_DOES_NOT_EXIST);
		try {
			// A group found for the receiver sends the request through multi-view handling. A
			// group lookup error ends as FAIL.
			RxGroup group = findGroup(receiverId, 1);
			if (group != null)
				return new SourceRef(operateMultiView(props, group, receiverId, fragmentId));
		} catch (ServiceException e) {
			e.printStackTrace();
			return new SourceRef(ResultCode.FAIL);
		}
		return new SourceRef(sendCommandToTarget(props, receiverId, fragmentId));
	}

	public DeviceTarget[] getAllTargets() {
		try {
			return (DeviceTarget[]) targets.ensureLoaded();
		} catch (ServiceException e) {
			e.printStackTrace();
			return null;
		}
	}

	

	/**
	 * Bit 0x4 limits the source to the session user's PCs. Bits 0x1 and 0x2 together return every
	 * target after sync. Only 0x1 keeps bound targets, only 0x2 keeps unbound ones, and neither
	 * gives null. For example, mask 0x5 gives the user's bound targets.
	 */
	public DeviceTarget[] getTargetsFiltered(String sid, int mask) {
		DeviceTarget[] allTargets = null;
		if ((mask & 0x4) != 0) {
			allTargets = getPcsForUser(sid);
		} else
			try {
				allTargets = (DeviceTarget[]) targets.ensureLoaded();
			} catch (ServiceException e) {
				e.printStackTrace();
				return null;
			}
		if (allTargets == null)
			return null;
		applyDeviceSync(sid, allTargets, true);
		if ((mask & 0x01) != 0 && (mask & 0x02) != 0)
			return allTargets;

		if ((mask & 0x01) != 0 || (mask & 0x02) != 0) {
			DeviceTarget[] result = new DeviceTarget[allTargets.length];
			boolean isLinked = (mask & 0x01) != 0;

			int idx = 0;
			for (DeviceTarget t : allTargets)
				if (t.isBound() == isLinked) {
					result[idx++] = t;
				}
			return Arrays.copyOf(result, idx);
		}
		return null;
	}

	public TargetSelector getTargetAuth(String sid, String targetId, int flags)
			throws ServiceException {
		// The flags decide which extra parts are filled: target group ids, the permission record,
		// or both. The target itself is always synced first.
		TargetSelector info = new TargetSelector(flags);
		info.target = getTargetSynced(targetId);
		if (info.target == null)
			return null;
		if (info.hasTGroup()) {
			info.tgroupIds = info.target.getTargetGroupIds();
		}
		if (info.hasPerm()) {
			info.perm = (permissions.getTargetPermRecord(targetId));
		}
		return info;
	}

	public PermissionRecord getPermission(String sid, String targetId)
			throws ServiceException {
		return (permissions.getTargetPermRecord(targetId));
	}

	public FullPermissions getTargetPermission(String sid, String targetId)
			throws ServiceException {
		// Returns null for an unknown target instead of a permission record with no target.
		DeviceTarget target = targets.getById(targetId);
		if (target == null)
			return null;
		return (new FullPermissions(target, (permissions.getTargetPermRecord(targetId))));
	}

	public FullPermissions[] getTargetPermissions(String sid, String groupId)
			throws ServiceException {
		// Gives one entry per unbound target in the group, in the order findUnboundTargets returns
		// them.
		DeviceTarget[] sinks = findUnboundTargets(groupId, sid);
		FullPermissions[] result = new FullPermissions[sinks.length];
		int idx = 0;
		for (DeviceTarget sink : sinks) {
			result[idx++] = (new FullPermissions(sink, (permissions
					.getTargetPermRecord(sink.getId()))));
		}
		return result;
	}

	public ResultCode setTargetPermissions(String sid, FullPermissions[] perms) {
		for (FullPermissions perm : perms) {
			try {
				DeviceTarget target = targets.getById(perm.getId());
				// Unknown ids are skipped, and a ServiceException for one entry is printed without
				// stopping the loop.
				if (target == null)
					continue;

				// A value of -1 leaves the target's flag unchanged. Then neither the target nor an
				// event is updated, but the permission record is still stored.
				byte newFlag = perm.getPerm();

				if (newFlag != -1) {
					target.setPerm(newFlag);
					DeviceTarget newTarget = targets.replaceItem(target);
					eventBus.enqueueForSession(new TargetEvent(515, newTarget),
							sid);
				}
				permissions.putTargetPermRecord(target.getId(), new PermissionRecord(perm));
			} catch (ServiceException e) {
				e.printStackTrace();
			}
		}
		// Sessions are disconnected once after all entries are applied, and the result is always
		// SUCCESS.
		disconnectSessions(false);
		return ResultCode.SUCCESS;
	}

	public String[] getTargetIds2(String sessionId, String targetIds) {
		// Hands the raw id string straight to targets.removeById and returns what it yields.
		return targets.removeById(targetIds);
	}

	public DeviceTarget getTarget(String id) {
		try {
			// A null or empty id returns null without any lookup.
			if (id == null || id.isEmpty())
				return null;
			return (DeviceTarget) targets.getById(id);
		} catch (ServiceException e) {
			e.printStackTrace();
			return null;
		}
	}

	public DeviceTarget getTargetSynced(String targetId) {
		DeviceTarget target = getTarget(targetId);
		if (target == null)
			return null;
		// A bound receiver copies its transmitter's state only while that transmitter is powered,
		// and the transmitter's status is refreshed afterwards.
		if (target instanceof BoundReceiver) {
			BoundReceiver boundRx = (BoundReceiver) target;
			TransmitterDevice tx = boundRx.getBoundTX();
			if (tx != null && tx.isPowerOn()) {
				boundRx.copyFrom(tx);
				tx.refreshStatus();
			}
		}
		if (target.getSamePCFlag()) {
			// os stays -1 unless every transmitter found reports the same port OS. Ports 2 and 2
			// give 2, while 2 and 3 give -1. Ids with no transmitter are ignored.
			int os = -1;
			String[] devs = target.getVideoGroupCombinedIds();
			for (int j = 0; j < devs.length; j++) {
				TransmitterDevice dev2 = getTransmitter(devs[j]);
				if (dev2 != null) {
					if (os == -1)
						os = dev2.getPortOS();
					else if (os != dev2.getPortOS()) {
						os = -1;
						break;
					}
				}
			}
			target.setSamePCOS(os);
			return target;
		} else {
			return target;
		}
	}

	public DeviceTarget getTargetQuiet(String sessionId, String targetId) {
		DeviceTarget target = getTargetSynced(targetId);
		return target;
	}

	public DeviceTarget getTargetRaw(String id) {
		return getTarget(id);
	}

	public DeviceTarget addTarget(String sessionId, DeviceInfo info)
			throws ServiceException {
		// The caller's id is always overwritten with a newly generated one before registration.
		info.setId(DeviceTarget.generateId());		
		DeviceTarget target = (DeviceTarget) targets.registerTarget(info);
		eventBus.enqueueForSession(new TargetEvent(513, target), sessionId);
		return target;
	}

	public DeviceTarget updateTarget(String sessionId, DeviceInfo info) {
		DeviceTarget oldTxTarget = (DeviceTarget) targets.getById(info.getId());
		// A snapshot of the old target is taken before modifyTarget, so the event carries the
		// earlier state. Bound or missing targets give no snapshot.
		TxMappedDevice oldDevice = oldTxTarget != null && !oldTxTarget.isBound()?(new TxMappedDevice(oldTxTarget)):null;
		//Update device.
		DeviceTarget target = targets.modifyTarget(info);
		eventBus.enqueueForSession(new TargetEvent(515, target, oldDevice), sessionId);
		return target;
	}

	private boolean confirmTransmitterExists(String id) {
		try {
			// Returns true only when the lookup finds a transmitter. Any exception counts as not
			// found.
			TransmitterDevice tx = (TransmitterDevice) transmitters.getById(id);
			if (tx != null) {
				logger.debug("confirmTXExisted !!!!- try remove a target but Existed in _transmitters. ID："
						+ id);
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	final DeviceTarget removeTarget(String id) {
		DeviceTarget target = (DeviceTarget) this.targets.takeById(id);
		// This event is queued without a session, unlike the one queued in removeTargets.
		if (target != null)
			this.eventBus.enqueue(new TargetEvent(514, target));
		return target;
	}

	public DeviceTarget removeTargets(String sessionId, String ids) throws DeviceResultException {
		if (ids == null)
			return null;
		String[] idList = ids.split(",");
		if (idList == null || idList.length == 0) {
			return null;
		}
		DeviceTarget deletedTarget = null;
		// Ids are checked and removed one at a time, so targets removed before a missing or bound
		// id stay removed when the exception is thrown. The first removed target is returned.
		for (int i = 0; i < idList.length; i++) {
			String targetId = idList[i];
			DeviceTarget target = targets.getById(targetId);
			if (target == null)
				throw new DeviceResultException(ResultCode.DEVICE_NOT_FOUND);
			if (target.isBound()){
				throw new DeviceResultException(ResultCode.BOUND_TARGET_NO_REMOVE);
			}
			target = (DeviceTarget) targets.takeById(targetId);
			this.eventBus.enqueueForSession(new TargetEvent(514, target),
					sessionId);
			if (deletedTarget == null)
				deletedTarget = target;
		}
		return deletedTarget;
	}

	public Device[] getPresetsByType(String sessionId, int type)
			throws ServiceException {
		User u = sessionManager.getLoginUserBySessionId(sessionId);
		if (u == null) {
			logger.debug("Cannot find login user in sessionid {}", sessionId);
			return new Device[0];
		}
		Device[] devices = videoWalls.ensureLoaded();
		Device[] result = new Device[devices.length];
		int count = 0;
		// Role 0 may filter by type 1 or 2, and type 0 returns the loaded array itself. Any other
		// type falls through to an empty array.
		switch (u.getRole()) {
		case 0: {
			switch (type) {
			case 2:
			case 1:
				for (Device w1 : devices) {
					if (w1.getType() == type)
						result[count++] = w1;
				}
				return Arrays.copyOf(result, count);
			case 0:
				return devices;
			default:
				break;
			}
		}
			return new Device[0];
		case 1: {
			// Role 1 never sees type 1 presets. Types 2 and 0 both give type 2 presets reachable
			// through the user's receivers.
			ArrayList<String> receiverIds = new ArrayList<String>();
			RxDevice[] clients = findClientsForUser(sessionId, false, false);
			for (RxDevice client : clients) {
				receiverIds.add(client.getId());
			}
			switch (type) {
			case 1:
				return new Device[0];
			case 2:
				for (Device w1 : devices) {
					if (w1.getType() == type && isPresetAccessible(w1, receiverIds))
						result[count++] = w1;
				}
				return Arrays.copyOf(result, count);
			case 0:
				for (Device w1 : devices) {
					if (w1.getType() == 2 && isPresetAccessible(w1, receiverIds))
						result[count++] = w1;
				}
				return Arrays.copyOf(result, count);
			default:
				break;
			}
		}
			return new Device[0];
		case 2: {
			// Role 2 filters type 1 presets by the user's preset permission levels, and a missing
			// or denied level excludes the preset. Type 2 is filtered by receivers as for role 1.
			PresetPermData permList = permissions.getPresetPermData(u.getId());
			ArrayList<String> receiverIds = new ArrayList<String>();
			RxDevice[] clients = findClientsForUser(sessionId, false, false);
			for (RxDevice client : clients) {
				receiverIds.add(client.getId());
			}
			switch (type) {
			case 2:
				for (Device w1 : devices)
					if (w1.getType() == type && isPresetAccessible(w1, receiverIds))
						result[count++] = w1;
				break;
			case 1:
				for (Device w1 : devices) {
					if (w1.getType() == type) {
						if (w1.getType() == 1) {
							ActionLevel perm = null;
							if (permList != null) {
								perm = permList.findLevel(w1.getId());
							}
							if (perm == null || perm.isDenied()) {
								continue;
							}
						}
						result[count++] = w1;
					}
				}
				break;
			case 0:
				// With type 0, role 2 gets both kinds. For example, an allowed type 1, a denied
				// type 1 and an accessible type 2 give two results.
				for (Device w1 : devices) {
					ActionLevel perm = null;
					if (w1.getType() == 1) {
						if (permList != null) {
							perm = permList.findLevel(w1.getId());
						}
						if (perm == null || perm.isDenied()) {
							continue;
						}
					} else if (w1.getType() != 2 || !isPresetAccessible(w1, receiverIds))
						continue;
					result[count++] = w1;
				}
			}
			return Arrays.copyOf(result, count);
		}
		}
		// Any other role gets an empty array.
		return new Device[0];
	}

	public Device[] getPresets(String sessionId) throws ServiceException {
		// Type 0 requests every type the user's role allows.
		return getPresetsByType(sessionId, 0);
	}

	public Device[] getPresetsOfType(String sessionId, int type)
			throws ServiceException {
		return getPresetsByType(sessionId, type);
	}

	public Device getPreset(String id) {
		try {
			return (Device) videoWalls.getById(id);
		} catch (ServiceException e) {
			e.printStackTrace();
			return null;
		}
	}

	public Device getPresetQuiet(String sessionId, String id) {
		return getPreset(id);
	}

	public PresetEntry getPresetDetails(String sessionId, String videoWallId) {
		PresetEntry details = new PresetEntry();
		Device videoWall = getPreset(videoWallId);
		if (videoWall == null)
			return null;
		details.preset = videoWall;
		try {
			details.perm = permissions.getPresetPermission(videoWallId);
		} catch (ServiceException e) {
			e.printStackTrace();
		}
		// The schedule lookup runs even when the permission lookup failed.
		details.schedule = deviceStore.findSchedules(videoWallId, sessionId);
		
		return details;
	}

	public Device createPreset(String sessionId, Device videoWall)throws ServiceException {
		Device newDev;
		synchronized (videoWalls) {
			// The list is changed under the videoWalls lock, the same lock used by replacePreset
			// and removePreset.
			newDev = videoWalls.addNew(videoWall);
		}
		eventBus.enqueueForSession(new PresetEvent(0x801, newDev), sessionId);
		// Links are rebuilt after the event, and for a video wall its receivers are reconnected
		// before permission 1 is applied with an empty set.
		linkVideoWalls();
		if (videoWall.isVideoWall()) {
			String[] wallIds = videoWall.getVideoWallRxIds();
			connectPoweredReceivers(sessionId, wallIds);
			try {
				applyReceiverPermissions(wallIds, (byte) 1, new PermissionSet());
			} catch (ManagerException e) {
				// permission update failures do not undo the new preset
			}
		}
		if(deviceListener != null && videoWall.isScheduled()){
			deviceListener.register(videoWall);
		}
		return newDev;
	}

	public Device savePreset(String sessionId, Device videoWall)
			throws ServiceException {
		return replacePreset(sessionId, videoWall, true);
	}
	
	public Device replacePreset(String sessionId, Device videoWall, boolean disconnectDevices) throws ServiceException {
		Device oldDevice = getPreset(videoWall.getId());
		// The old preset is unregistered before the replace, so a scheduled preset is never
		// registered twice.
		if(oldDevice != null && deviceListener != null && oldDevice.isScheduled()){
			deviceListener.unregister(oldDevice);
		}
		Device newDevice;
		synchronized (videoWalls) {
			newDevice = videoWalls.replaceItem(videoWall);
		}
		eventBus.enqueueForSession(new PresetEvent(0x0803, newDevice), sessionId);
		linkVideoWalls();
		if (oldDevice != null && oldDevice.isVideoWall()) {
			connectPoweredReceivers(sessionId, oldDevice.getVideoWallRxIds());
			FullPermissions perm = null;
			// The permission is read from the old wall's first receiver before the new receivers
			// get it. With no such receiver, a default FullPermissions is used.
			RxDevice mainRx = findReceiver(oldDevice.getVideoWallFirstRxId());
			if (mainRx != null)
				perm = getReceiverPermission(sessionId, mainRx.getId());
			else
				perm = new FullPermissions();
			if (!newDevice.isVideoWall())
				return newDevice;
			String[] rxIds = videoWall.getVideoWallRxIds();
			// A video wall saved with no receivers is removed entirely, although the replaced
			// device is still returned.
			if (rxIds == null || rxIds.length == 0) {
				removePreset(sessionId, videoWall.getId());
				return newDevice;
			}
			connectPoweredReceivers(sessionId, rxIds);
			if(disconnectDevices)
				clearStaleWallItems(newDevice, oldDevice);
			try {
				applyReceiverPermissions(rxIds, perm.getPerm(), perm);
			} catch (ManagerException e) {
				// permission update failures do not undo the saved preset
			}
			if(deviceListener != null && newDevice.isScheduled()){
				deviceListener.register(newDevice);
			}
		}
		return newDevice;
	}

	/**
	 * Scans the preset map of the first argument. In each normal preset, video-wall items whose
	 * first receiver id equals that argument's id, and whose layout affectsLayout reports as
	 * touched by the second argument, lose their layout operation. removePreset passes null as the
	 * second argument.
	 */
	private void clearStaleWallItems(Device deletedVideoWall, Device changedWall) {
		Map<String, BaseEntity> presetsMap = deletedVideoWall.getPresetMap();
		if (presetsMap != null)
			for (BaseEntity entity : presetsMap.values()) {
				Device preset = (Device) entity;
				if(!preset.isNormalPreset()) continue;
				boolean updated = false;
				for (PresetItem item : preset.getItems()) {
					if (!item.isVideoWall())
						continue;
					if (!deletedVideoWall.getId().equals(item.getFirstRxId()))
						continue;
					if (!deletedVideoWall.affectsLayout(changedWall, item.getLayoutOperation()))
						continue;
					item.setLayoutOperation(null);
					updated = true;
				}
				if (updated) {
					try {
						// Only presets that changed are saved, and each gets an event with no
						// session. A failed save is printed and the scan continues.
						videoWalls.replaceItem(preset);
						eventBus.enqueueForSession(new PresetEvent(2051, preset), null);
					} catch (ServiceException e) {
						e.printStackTrace();
					}
				}
			}
	}

	public Device removePreset(String sessionId, String presetId) {
		Device removed = null;
		synchronized (videoWalls) {
			removed = videoWalls.takeById(presetId);
		}
		if (removed != null){
			if(removed != null && deviceListener != null && removed.isScheduled()){
				deviceListener.unregister(removed);
			}
			eventBus.enqueueForSession(new PresetEvent(2050, removed), sessionId);
		}
		// Links are rebuilt even when nothing was removed.
		linkVideoWalls();
		if (removed != null && removed.isVideoWall()) {
			// Receivers of a removed wall are reconnected, then items in other presets that
			// referred to it are cleared.
			connectPoweredReceivers(sessionId, removed.getVideoWallRxIds());
			clearStaleWallItems(removed, null);
		}
		return removed;
	}

	public ResultCode sendWakeCommand(String sessionId, String targetId) {
		// Both this command and sendSleepCommand delegate to sendOperation and differ only in the
		// code passed, 1 here and 3 there.
		return sendOperation(sessionId, targetId, 1);
	}

	public ResultCode sendSleepCommand(String sessionId, String targetId) {
		return sendOperation(sessionId, targetId, 3);
	}

	private ResultCode sendCommandToTarget(DeviceProperties props, String rxId,
			String targetId) {
		// Both a null targetId and an unknown id reach sendToDevice with a null target.
		if (targetId != null) {
			DeviceTarget target = getTarget(targetId);
			return sendToDevice(props, rxId, target);
		}
		return sendToDevice(props, rxId, null);
	}
}
