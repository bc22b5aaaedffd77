/*
 * Keeps the server's registries of transmitters, receivers, targets and auxiliary devices, and
 * routes device events, mode and configuration changes, session attachment and firmware upgrades
 * through them. Target lists for a receiver are filtered, copied and stamped with live link state
 * taken from the NetworkTopology singleton. Background work goes to the server thread pool or to
 * tasks that are deduplicated under the TaskRegistry class lock. Bulk operations pick devices with
 * a bit-flag selector and then run a DeviceAction on each one. Device ids arrive either as 8-byte
 * arrays or as hex strings, and a single all-0xFF id stands for a selection code.
 */
package com.obterel.KX.manager.devices;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.thread.ThreadPool;

import bit.BiTReceiver;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerContext;
import com.obterel.KX.manager.main.Settings;
import com.obterel.KX.manager.messages.commands.CommandOptions;
import com.obterel.KX.manager.session.SessionInfo;
import com.obterel.KX.manager.session.SessionManager;
import app.devicedb.ServiceException;
import app.event.BlankEvent;
import app.event.EventManager;
import app.event.SessionEvent;
import app.event.TargetEvent;
import license.LicenseManager;
import app.scheduler.ScheduleManager;
import support.FirmwarePackage;
import support.HexUtil;
import support.TaskRegistry;

public class DeviceManager {
	static final Logger logger = Log.getLogger(DeviceManager.class);
	public static int debugLevel = 0;
	public static final Byte CODE_1 = (byte) 1;
	public static final Byte CODE_2 = (byte) 2;
	public static final Byte CODE_16 = (byte) 16;
	public static final Byte CODE_17 = (byte) 17;
	public static final Byte CODE_18 = (byte) 18;
	public static final int ID_LENGTH = 8;
	public static final int SIZE_128 = 128;
	public static final int SIZE_512 = 512;
	public static final int CHANNEL_BASE = 5;
	/**
	 * Matches the code parseDeviceIds returns for a single all-0xFF id whose last byte is 0xFD.
	 * SELECT_CODE_FE and SELECT_CODE_FC match last bytes 0xFE and 0xFC in the same way.
	 */
	public static final int SELECT_CODE_FD = 2147483645;
	public static final int SELECT_CODE_FE = 2147483646;
	public static final int SELECT_CODE_MAX_MINUS_10 = 2147483637;
	public static final int SELECT_CODE_MAX_MINUS_6 = 2147483641;
	public static final int SELECT_CODE_MAX_MINUS_9 = 2147483638;
	/**
	 * Has ID_LENGTH bytes, all 0xFF, which is the form parseDeviceIds reads as Integer.MAX_VALUE.
	 */
	public static final byte[] ALL_DEVICES_ID = {-1, -1, -1, -1, -1, -1, -1, -1};
	public static final int SELECT_CODE_FC = 2147483644;

	EventManager eventBus;
	private SessionManager sessionManager;
	private SessionAssigner sessionAssigner = null;
	private ScheduleManager deviceStore;
	private LicenseManager previewService;
	final TransmitterRegistry transmitters = new TransmitterRegistry(this);
	private final ReceiverRegistry receivers = new ReceiverRegistry(this);
	final TargetRegistry targets = new TargetRegistry(this);
	final AuxRegistry auxRegistry = new AuxRegistry(this);
	/**
	 * Holds devices that are not in the managed registries; selectDevices reads it while locking
	 * on the map itself.
	 */
	private final ConcurrentHashMap<String, DeviceBase2> unmanagedDevices = new ConcurrentHashMap<>();
	/**
	 * Static, so every instance shares it; each accepted upgrade increments it and returns it as
	 * that upgrade's sequence number.
	 */
	private static int upgradeSequence = 0;

	/**
	 * Ensures each transmitter that has a topology ending has exactly one TransmitterLinkTask.
	 * Transmitters without an ending are left alone.
	 */
	final void updateTransmitterLinks() {
		NetworkTopology topology = NetworkTopology.getInstance();
		TransmitterDevice[] txs = getTransmitterArray();
		for (int i = 0; i < txs.length; i++) {
			TransmitterDevice tx = txs[i];
			LinkEnding ending = topology.getTransmitterEnding(tx);
			if (ending != null) {
				// The find-then-create pair runs under the same class lock as the other
				// schedulers, so two callers can't both create a task for one transmitter.
				synchronized (TaskRegistry.class) {
					TransmitterLinkTask task = (TransmitterLinkTask) TaskRegistry.find(tx, TransmitterLinkTask.class);
					if (task == null) {
						new TransmitterLinkTask(this, tx, ending.getRoute()).schedule();
					} else {
						task.updateRoute(ending.getRoute());
					}
				}
			}
		}
	}

	/**
	 * Pushes the list into the receiver first, then returns copies of it so that setting status
	 * here never touches the shared target objects.
	 */
	private DeviceTarget[] mergeCurrentRxGroupConnectionStatus(RxDevice rx, DeviceTarget[] list) {
		int length = list.length;
		if (rx instanceof BiTReceiver) {
			System.err.println("mergeCurrentRxGroupConnectionStatus : for BiTReceiver id:" + rx.getId());
		}
		rx.applyTargets(list);
		DeviceTarget[] result = new DeviceTarget[length];
		NetworkTopology topology = NetworkTopology.getInstance();
		for (int i = 0; i < length; i++) {
			result[i] = list[i].copy();
		}
		for (int i = 0; i < length; i++) {
			DeviceTarget target = list[i];
			DeviceTarget merged = result[i];
			// A missing receiver beginning or target ending triggers a topology rebuild; the loop
			// still goes on with the current topology instance.
			LinkBeginning srcBeginning = topology.getReceiverBeginning(rx);
			LinkEnding destEnding = topology.getTargetEnding(target);
			if (srcBeginning == null || destEnding == null) {
				System.err.println("srcBeginning==null: " + (srcBeginning == null) + " destEnding==null: " + (destEnding == null));
				rebuildTopology();
			}
			ConnStatus connStatus = target.getConnStatus();
			// Link state goes into the high byte. For example, state 5 is stored as 1280, and
			// logAccessibleTargets later divides it by 256 again.
			merged.setStatusExt((short) (topology.getLinkState(rx, target, i) * 256));
			// Only targets that are connected and that the session manager reports available for
			// this receiver get CONN_AVAILABLE; the rest keep their copied status.
			if (connStatus != null && connStatus.isConnected() && sessionManager.isAvailable(rx, target)) {
				merged.setStatus(ConnStatus.CONN_AVAILABLE);
			}
		}
		return result;
	}

	private void resetTopology() {
		NetworkTopology.getInstance().reset();
	}

	// Renders the lowest five bits, highest first, as 'X' (set) or '-' (clear)
	private String formatStatusBits(int bits) {
		int length = 5;
		char[] cs = new char[length];
		for (int i = 0; i < length; i++) {
			int pos = length - 1 - i;
			if ((bits & 1 << i) > 0) {
				cs[pos] = 'X';
			} else {
				cs[pos] = '-';
			}
		}
		return String.valueOf(cs);
	}

	/**
	 * Logs only when debugLevel is above zero. Bound targets are listed only if their video
	 * transmitter is powered on, while unbound targets are always listed.
	 */
	private void logAccessibleTargets(RxDevice rx, DeviceTarget[] list) {
		if (debugLevel > 0) {
			if (list == null) {
				return;
			}
			String text = "tlist=";
			for (int i = 0; i < list.length; i++) {
				DeviceTarget target = list[i];
				if (target != null) {
					boolean visible = false;
					if (target.isBound()) {
						if (target.getVideoTX().isPowerOn()) {
							visible = true;
						}
					} else {
						visible = true;
					}
					if (visible) {
						text = text + String.format("[%s]%04x(%02x) %s,", target.getId(), target.getTypeNStatus(),
								target.getActivePerm(), formatStatusBits(target.getTypeNStatusExt() / 256));
					}
				}
			}
			String message = text + "\n\n";
			if (rx == null) {
				logger.debug("getRxAccessibleTargets1: rx=null\n, {}", message);
			} else {
				logger.debug("getRxAccessibleTargets2: rx={}[{}]\n, {}", rx.getName(), rx.getId(), message);
			}
		}
	}

	/**
	 * Only receivers that are found, powered on and currently connecting are disconnected; unknown
	 * ids are skipped without error.
	 */
	private void disconnectReceivers(String userId, String[] rxIds) {
		for (int i = 0; i < rxIds.length; i++) {
			RxDevice rx = getReceiver(rxIds[i]);
			if (rx != null && rx.isPowerOn() && rx.getConnecting() != null) {
				disconnectReceiver(userId, rxIds[i], false);
			}
		}
	}

	/**
	 * Synchronized on the manager, so only one merge-and-filter pass runs at a time. With a null
	 * receiver the raw source list comes back unfiltered and uncopied.
	 */
	private synchronized DeviceTarget[] getRxAccessibleTargets(RxDevice rx, String source, String userId) {
		DeviceTarget[] list = getTargets(source);
		if (list != null && list.length > 0) {
			logAccessibleTargets(null, list);
			if (rx != null) {
				if (rx instanceof BiTReceiver) {
					System.out.println("getRxAccessibleTargets(4569) BitRx(id:" + rx.getId() + ")");
				}
				list = mergeCurrentRxGroupConnectionStatus(rx, filterTargets(rx, list, userId));
				logAccessibleTargets(rx, list);
			}
		}
		return list;
	}

	/**
	 * If the id names no receiver, it is taken as a transmitter id and that transmitter's BiT
	 * receiver is used instead. A null id gives the unfiltered list.
	 */
	public DeviceTarget[] getAccessibleTargets(String rxId, String source, String userId) {
		RxDevice rx = null;
		if (rxId != null) {
			rx = findReceiver(rxId);
			if (rx == null) {
				rx = findTransmitter(rxId).getBiTReceiver();
			}
		}
		return getRxAccessibleTargets(rx, source, userId);
	}

	public void onModeChanged(DeviceBase2 device, int oldMode, String userId) {
		logger.debug("Device {} is set to mode {} from mode {}", device.getId(), device.getMode(), oldMode);
		// Mode 0 switches the device to manual. Any other mode starts a ModeChangeTask, unless a
		// manager command arrived within the last second. In that case only the timestamp is
		// cleared, so the next change is not skipped.
		if (device.getMode() == 0) {
			if (device.isReceiver()) {
				switchReceiverToManual((RxDevice) device, userId);
			} else {
				switchTransmitterToManual((TransmitterDevice) device, userId);
			}
		} else if (System.currentTimeMillis() - device.getLastManagerCommand() < 1000L) {
			device.setLastManagerCommand(0L);
		} else {
			new ModeChangeTask(device).execute();
		}
		// Sent on every path, including the manual and skipped ones.
		eventBus.notifyDevice(274, device);
	}

	/**
	 * Looks in the registered devices first and then in the pending ones. The manager address
	 * changes only when managerIp is non-null, and the device is saved even if the mode is
	 * unchanged.
	 */
	public ResultCode setMode(String userId, String deviceId, int mode, String managerIp, int managerPort) {
		DeviceBase2 device = findDevice(deviceId);
		if (device == null) {
			device = findPendingDevice(deviceId);
		}
		if (device == null) {
			return ResultCode.DEVICE_NOT_FOUND;
		}
		try {
			int oldMode = device.getMode();
			if (managerIp != null) {
				device.setManagerIP(managerIp);
				device.setManagerPort(managerPort);
			}
			if (oldMode != mode) {
				device.setMode(mode);
				onModeChanged(device, oldMode, userId);
			}
			saveDevice(device);
			return ResultCode.SUCCESS;
		} catch (ServiceException e) {
			e.printStackTrace();
			return e.getResult();
		}
	}

	public void saveDevice(DeviceBase2 device) {
		// The dirty flag is cleared before saving, so it ends up false even for unmanaged devices
		// or when the save fails and only prints a stack trace.
		device.setDirty(false);
		if (device.isManaged()) {
			try {
				if (device.isReceiver()) {
					receivers.save((RxDevice) device);
				} else {
					transmitters.save((TransmitterDevice) device);
				}
			} catch (ServiceException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Bit 1 means a name change, bit 2 sends the 273 notification and bit 8 means a mode change.
	 * For example, 9 renames and re-runs the mode logic; on a transmitter it also releases
	 * targets, because 9 & 0x18 is not zero.
	 */
	public void checkConfigChange(DeviceBase2 oldDev, DeviceBase2 dev, int changeFlag) {
		logger.debug("CheckConfigChange: changeFlag=0x{}", Integer.toHexString(changeFlag));
		if ((changeFlag & 1) != 0) {
			logger.debug("Name changed from {} to {}", oldDev.getName(), dev.getName());
			eventBus.notifyDevice(272, dev);
			if (!dev.isReceiver()) {
				DeviceTarget target = findTarget(dev.getId());
				if (target != null) {
					target.onConfigChanged(changeFlag);
					eventBus.enqueue(new TargetEvent(515, target));
				}
			}
		}
		if ((changeFlag & 8) != 0) {
			try {
				onModeChanged(dev, oldDev.getMode(), null);
			} catch (ServiceException e) {
				e.printStackTrace();
			}
		}
		if ((changeFlag & 2) != 0) {
			eventBus.notifyDevice(273, dev);
		}
		if (dev.isReceiver()) {
			// A receiver whose mode changed and that ended up unmanaged is detached.
			if ((changeFlag & 8) != 0 && !dev.isManaged()) {
				detachReceiver((RxDevice) dev);
			}
		} else if ((changeFlag & 0x18) != 0) {
			releaseTransmitterTargets((TransmitterDevice) dev);
		}
	}

	/**
	 * Over-allocates to the full target count and then trims to the matches. Returns null only
	 * when there are no targets at all.
	 */
	private DeviceTarget[] findUnboundTargets(String txId) {
		DeviceTarget[] all = getAllTargets();
		if (all == null) {
			return null;
		}
		DeviceTarget[] found = new DeviceTarget[all.length];
		int count = 0;
		for (int i = 0; i < all.length; i++) {
			DeviceTarget target = all[i];
			if (target != null && !target.isBound() && target.belongsTo(txId)) {
				found[count++] = target;
			}
		}
		return Arrays.copyOf(found, count);
	}

	/**
	 * Merges associated and unbound targets into one set, so a target found both ways is handled
	 * once. Nothing is processed when the transmitter has no associated-target map, even if
	 * unbound targets exist.
	 */
	private void releaseTransmitterTargets(TransmitterDevice tx) {
		Set<DeviceTarget> released = new HashSet<>();
		Map<String, DeviceTarget> associatedTargets = tx.getAssociatedTargets();
		DeviceTarget[] unbound = findUnboundTargets(tx.getId());
		Set<DeviceTarget> all = new HashSet<>();
		if (associatedTargets != null) {
			all.addAll(associatedTargets.values());
			if (unbound != null) {
				all.addAll(Arrays.asList(unbound));
			}
			if (all.size() > 0) {
				for (DeviceTarget target : all) {
					if (target != null) {
						// Targets of an unmanaged transmitter are collected here and handed to one
						// UnmanagedTargetsJob after the loop; managed ones are updated and saved
						// in place.
						if (!tx.isManaged()) {
							released.add(target);
							continue;
						}
						target.updateFrom(tx);
						eventBus.enqueue(new TargetEvent(515, target));
						try {
							targets.save(target);
						} catch (ServiceException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		if (released.size() > 0) {
			ServerContext.getThreadPool().dispatch(new UnmanagedTargetsJob(this, released, tx));
		}
	}

	public boolean onTransmitterEvent(TransmitterDevice tx, int eventCode) {
		// Connection statuses are copied before resetStatus and updateFrom run, so the loop below
		// can tell which targets actually changed.
		Map<String, DeviceTarget> associatedTargets = tx.getAssociatedTargets();
		DeviceTarget[] list = null;
		ConnStatus[] statuses = null;
		int count = 0;
		if (associatedTargets != null) {
			list = associatedTargets.values().toArray(new DeviceTarget[0]);
			count = list.length;
			if (count > 0) {
				statuses = new ConnStatus[count];
				for (int i = 0; i < list.length; i++) {
					statuses[i] = new ConnStatus(list[i].getConnStatus());
				}
			}
		}
		switch (eventCode) {
			// 259 only recalculates connections, and it and any unlisted code return false without
			// notifying listeners.
			case 259:
				recalculateConnections();
				return false;
			case 260:
			case 267:
			case 269:
			case 270:
				tx.resetStatus();
				break;
			case 1055:
				break;
			default:
				return false;
		}
		boolean changed = false;
		if (list != null) {
			for (int i = 0; i < count; i++) {
				DeviceTarget target = list[i];
				if (target != null) {
					target.updateFrom(tx);
					// A target whose status is unchanged only gets the event. A target whose id
					// equals the transmitter's always goes through the session manager and counts
					// as changed.
					if (!target.getId().equals(tx.getId()) && statuses != null && target.getConnStatus().equals(statuses[i])) {
						eventBus.enqueue(new TargetEvent(518, target));
					} else {
						eventBus.enqueue(new TargetEvent(518, target));
						sessionManager.onTargetChanged(target);
						changed = true;
					}
				}
			}
		}
		if (changed) {
			// Example: code 260 gives the reason "Event:0x104". Many changed targets still
			// schedule only one refresh.
			scheduleRefresh(tx.getId(), "Event:" + String.format("0x%X", eventCode));
		}
		eventBus.notifyDevice(eventCode, tx);
		// These follow the listener notification: 260 and 270 recalculate and report state 1, and
		// 1055 reports state 0.
		switch (eventCode) {
			case 260:
			case 270:
				recalculateConnections();
				notifyTransmitterState(tx, 1);
				break;
			case 1055:
				notifyTransmitterState(tx, 0);
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * At most one RefreshTask is queued per manager; calls made while one is pending are dropped,
	 * along with their source and reason.
	 */
	public void scheduleRefresh(String sourceId, String reason) {
		synchronized (TaskRegistry.class) {
			if (!TaskRegistry.contains(this, RefreshTask.class)) {
				new RefreshTask(this, this, sourceId, reason).schedule();
			}
		}
	}

	/**
	 * Same deduplication as scheduleRefresh, but keyed per receiver; a null receiver is ignored.
	 */
	public void scheduleReceiverRefresh(RxDevice rx, String sourceId, String reason) {
		if (rx == null) {
			return;
		}
		synchronized (TaskRegistry.class) {
			if (!TaskRegistry.contains(rx, ReceiverRefreshTask.class)) {
				new ReceiverRefreshTask(this, rx, sourceId, reason).schedule();
			}
		}
	}

	public void attachSession(DeviceBase2 device, SessionInfo session) {
		sessionAssigner.attach(device, session);
		eventBus.enqueue(new SessionEvent(1060, session));
	}

	/**
	 * Returns false at the first receiver the assigner refuses; receivers already attached earlier
	 * in the array stay attached. Unknown ids are skipped.
	 */
	public boolean attachReceiverSessions(String[] rxIds, SessionInfo session) {
		for (String id : rxIds) {
			RxDevice rx = getReceiver(id);
			if (rx != null) {
				if (!sessionAssigner.attachReceiver(rx, session)) {
					return false;
				}
				// A ReceiverSessionJob is dispatched only for powered-on receivers.
				if (rx.isPowerOn()) {
					ServerContext.getThreadPool().dispatch(new ReceiverSessionJob(this, rx));
				}
			}
		}
		return true;
	}

	/**
	 * The session event is queued only when the assigner actually attached the session.
	 */
	public void attachSessionIfAbsent(DeviceBase2 device, SessionInfo session) {
		if (sessionAssigner.attachIfAbsent(device, session)) {
			eventBus.enqueue(new SessionEvent(1060, session));
		}
	}

	/**
	 * The shorter overloads default to pool dispatch and a delay of 0.
	 */
	public static void runGroupAction(DeviceBase2[] devices, DeviceAction action) {
		runGroupAction(devices, action, false, 0);
	}

	public static void runGroupAction(DeviceBase2[] devices, DeviceAction action, boolean newThread) {
		runGroupAction(devices, action, newThread, 0);
	}

	public static void runGroupAction(DeviceBase2[] devices, DeviceAction action, int delay) {
		runGroupAction(devices, action, false, delay);
	}

	/**
	 * Null entries are skipped. With newThread, each device gets its own GroupActionThread that
	 * carries the delay; otherwise a GroupActionJob goes to the shared thread pool.
	 */
	public static void runGroupAction(DeviceBase2[] devices, DeviceAction action, boolean newThread, int delay) {
		ThreadPool pool = ServerContext.getThreadPool();
		for (DeviceBase2 device : devices) {
			if (device != null) {
				if (newThread) {
					new GroupActionThread("DeviceManager Group Action", delay, action, device).start();
				} else {
					pool.dispatch(new GroupActionJob(action, device));
				}
			}
		}
	}

	/**
	 * Flags: 1 managed, 2 unmanaged, 4 receivers, 8 transmitters,
	 * 0x10/0x20 keep logged-in/logged-out receivers, 0x100/0x200 keep powered-on/powered-off devices.
	 */
	public DeviceBase2[] selectDevices(int flags) {
		List<DeviceBase2> list = new ArrayList<>();
		List<DeviceBase2> excluded = new ArrayList<>();
		// Managed receivers need both bits 1 and 4, and managed transmitters need bits 1 and 8.
		if ((flags & 5) == 5) {
			list.addAll(receivers.values());
		}
		if ((flags & 9) == 9) {
			list.addAll(transmitters.values());
		}
		if ((flags & 2) == 2) {
			synchronized (unmanagedDevices) {
				// Unmanaged devices are added only when bits 4 and 8 are not both set.
				if ((flags & 0xc) != 12) {
					for (DeviceBase2 device : unmanagedDevices.values()) {
						if ((flags & 4) != 0 && device.isReceiver()) {
							list.add(device);
						}
						if ((flags & 8) != 0 && device.isTransmitter()) {
							list.add(device);
						}
					}
				}
			}
		}
		// For any non-negative flags this test passes. With -1, flags & ~0xf equals -16, so the
		// power and login filters are skipped.
		if (list.size() > 0 && (flags & ~0xf) != -16) {
			for (DeviceBase2 device : list) {
				// With both 0x100 and 0x200 set, power state is not checked. A device can be added
				// to excluded twice, which removeAll handles.
				if ((flags & 0x300) != 768) {
					boolean powerOn = device.isPowerOn();
					if ((flags & 0x100) == 0 && powerOn || (flags & 0x200) == 0 && !powerOn) {
						excluded.add(device);
					}
				}
				if ((flags & 0x30) != 48 && device.isReceiver() && device instanceof RxDevice) {
					boolean logined = ((RxDevice) device).isLogined();
					if (logined && (flags & 0x10) == 0 || !logined && (flags & 0x20) == 0) {
						excluded.add(device);
					}
				}
			}
		}
		if (excluded.size() > 0) {
			list.removeAll(excluded);
		}
		return list.toArray(new DeviceBase2[0]);
	}

	/**
	 * Returns NOTHING_TO_DO for a null or empty array and otherwise dispatches to the pool without
	 * waiting for the actions.
	 */
	public ResultCode runAction(DeviceAction action, DeviceBase2[] devices) {
		if (devices != null && devices.length > 0) {
			runGroupAction(devices, action);
			return ResultCode.SUCCESS;
		}
		return ResultCode.NOTHING_TO_DO;
	}

	public ResultCode runAction(DeviceAction action, int flags) {
		return runAction(action, selectDevices(flags));
	}

	public ResultCode runOnLoggedInReceivers(DeviceAction action) {
		// 0x7FFFFFD5 sets bits 1, 4, 0x10 and both power bits but not 0x20, so it selects managed
		// receivers that are logged in, whatever their power state.
		return runAction(action, 2147483605);
	}

	public ResultCode runOnPoweredReceivers(DeviceAction action) {
		// 0x7FFFFDF5 selects managed receivers, keeps both login states and clears 0x200, so
		// powered-off receivers are dropped.
		return runAction(action, 2147483125);
	}

	public ResultCode runOnPoweredDevices(DeviceAction action) {
		// 0x7FFFFDFF sets bits 4 and 8, so the unmanaged loop is skipped; it keeps managed
		// receivers and transmitters that are powered on.
		return runAction(action, 2147483135);
	}

	public ResultCode runAction(DeviceAction action, int selector, String[] ids) {
		return runAction(action, selectDevicesById(selector, ids));
	}

	/**
	 * A single all-0xFF id (last byte 0xFF..0xFC) stands for a selection code
	 * instead of a device id.
	 */
	public static int parseDeviceIds(byte[][] ids, List<String> list) {
		int length = ids.length;
		if (length > 0) {
			if (length == 1) {
				byte[] id = ids[0];
				if ((id[0] & 0xff) == 255) {
					int i;
					// Checks bytes 1 to 6. A single id that starts with 0xFF but fails a later
					// check falls through and is added as hex like any other id.
					for (i = 1; i < 7 && (id[i] & 0xff) == 255; i++) {}
					if (i == 7) {
						int last = id[7] & 0xff;
						if (last == 255) {
							return Integer.MAX_VALUE;
						}
						if (last == 254) {
							return 2147483646;
						}
						if (last == 253) {
							return 2147483645;
						}
						if (last == 252) {
							return 2147483644;
						}
					}
				}
			}
			for (int i = 0; i < length; i++) {
				list.add(HexUtil.toHex(ids[i]));
			}
		}
		return length;
	}

	/**
	 * String form of parseDeviceIds. Only exact uppercase matches count as selection codes, and a
	 * lone null id returns 0 with the list unchanged.
	 */
	public static int parseDeviceIdStrings(String[] ids, List<String> list) {
		int length = ids.length;
		if (length > 0) {
			if (length == 1) {
				String id = ids[0];
				if (id == null) {
					return 0;
				}
				if (id.equals("FFFFFFFFFFFFFFFF")) {
					return Integer.MAX_VALUE;
				}
				if (id.equals("FFFFFFFFFFFFFFFE")) {
					return 2147483646;
				}
				if (id.equals("FFFFFFFFFFFFFFFD")) {
					return 2147483645;
				}
				if (id.equals("FFFFFFFFFFFFFFFC")) {
					return 2147483644;
				}
			}
			list.addAll(Arrays.asList(ids));
		}
		return length;
	}

	public int upgradeFirmware(String userId, List<String> deviceIds, boolean checkVersion, InputStream stream)
			throws UpgradeException, IOException {
		// Deferred path: the stream is spooled to a randomly named file under the firmware
		// directory, unpacked there and deleted, and each device is told to upgrade itself.
		if (CommandOptions.ENABLE_DEFERRED_SEND_QUEUE
				&& StringUtils.isNotEmpty(Settings.firmwareDir)) {
			try {
				String fileName = UUID.randomUUID() + ".fwPack";
				String path = Settings.firmwareDir + fileName;
				File file = new File(path);
				if (!file.exists()) {
					file.getParentFile().mkdirs();
				} else {
					Files.delete(file.toPath());
				}
				File packFile = new File(path);
				OutputStream out = Files.newOutputStream(packFile.toPath());
				byte[] buffer = new byte[8192];
				int read;
				while ((read = stream.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				IOUtils.closeQuietly(stream);
				IOUtils.closeQuietly(out);
				// The sequence is bumped and the 4102 event is sent before the package is checked,
				// so an invalid file still uses up a sequence number.
				upgradeSequence++;
				eventBus.enqueueFor(new BlankEvent(4102), userId);
				HashMap modules = new HashMap<>();
				if (packFile.exists()) {
					InputStream in = Files.newInputStream(Paths.get(path), StandardOpenOption.READ);
					FirmwarePackage pack = new FirmwarePackage(in);
					if (!pack.isValid()) {
						throw new UpgradeException(ResultCode.INVALID_FILE);
					}
					modules = pack.extract(Settings.firmwareDir);
					IOUtils.closeQuietly(in);
					Files.delete(packFile.toPath());
				}
				int rejected = 0;
				for (String id : deviceIds) {
					DeviceBase2 device = findDevice(id);
					String upgradeModuleName = device != null ? device.getUpgradeModuleName() : null;
					// Devices that are unknown, or whose module name is not in the package, are
					// skipped without a message.
					if (device != null && modules.containsKey(upgradeModuleName)) {
						if (!device.isPowerOn()) {
							// Powered-off devices are marked with this sequence so the skip can be
							// reported against it.
							device.markUpgradeSkipped(upgradeSequence);
							logger.debug("Device {} is power off. Cannot upgrade. ", device.getIpStr());
							continue;
						}
						logger.debug("Start upgrading {} to {}", device.getActiveIPAddr().getHostAddress(),
								((String[]) modules.get(upgradeModuleName))[0]);
						// Element 1 of the module entry goes to the device. Element 0 is what gets
						// logged and, only when checkVersion is set, passed for the version check.
						device.startUpgrade(((String[]) modules.get(upgradeModuleName))[1],
								checkVersion ? ((String[]) modules.get(upgradeModuleName))[0] : null, upgradeSequence);
					}
				}
				if (checkVersion && rejected == deviceIds.size()) {
					throw new UpgradeException(ResultCode.INVALID_FILE_VERSION);
				}
			} catch (UpgradeException e) {
				throw e;
			} catch (Exception e) {}
			logger.debug("All upgrade tasks scheduled.");
			return upgradeSequence;
		}
		// Non-deferred path: the package is read straight from the stream, and every device gets
		// its own thread. Ids not found become null entries, which runGroupAction skips.
		FirmwarePackage pack = new FirmwarePackage(stream);
		if (pack != null && pack.isValid()) {
			upgradeSequence++;
			eventBus.enqueueFor(new BlankEvent(4102), userId);
			DeviceBase2[] devices = new DeviceBase2[deviceIds.size()];
			int i = 0;
			for (String id : deviceIds) {
				devices[i++] = findDevice(id);
			}
			// The action gets a copy taken now, because the static counter may be bumped by a
			// later upgrade before the threads read it.
			int sequence = upgradeSequence;
			runGroupAction(devices, new FirmwareUpgradeAction(this, pack, checkVersion, sequence), true);
			logger.debug("All upgrade tasks scheduled.");
			return upgradeSequence;
		}
		throw new UpgradeException(ResultCode.INVALID_FILE);
	}
}
