/*
 * Keeps the manager's in-memory lists of transmitters, receivers, virtual transmitters, presets, video
 * walls, groups and locations, plus a concurrent map from device id to device, and brings discovered
 * devices under management. initServices must run before anything else: it takes the shared services
 * from ServerMain, registers this object on the event bus and calls initDefaults. initDefaults loads
 * every list in order and then binds presets to video walls. Adding a device runs from addDeviceByIds
 * to addDeviceInternal, which checks free slots, validates the device and notifies the session;
 * connectDevice then sends the manager's address settings to the device. Scanning broadcasts a version
 * query from each local address, and capacity checks compare list sizes against hardware limits.
 *
 * Keeps the server's device registry. Transmitters, receivers, targets and video-wall presets each sit
 * in their own list owned by this manager, and unmanagedDevices is the pool of devices outside those lists
 * that the refresh paths read from. Devices move between the two sides through the unmanage and
 * refresh methods, which also attach or detach targets, post events on eventBus, and close or
 * disconnect sessions. Parameter updates first turn a selection string into devices. They then apply
 * the known managed properties locally and pass any keys left over to the device or to a batch action.
 * Receiver queries add power, group, permission and video-wall rules on top of the loaded receiver
 * list.
 *
 * Keeps the receivers, transmitters, targets and presets (including video walls) in their own lists,
 * all built around this manager, and reports every change as an event through the event bus, usually
 * queued for the session that caused it. Receiver lookups try several sources in turn: the receiver
 * list, the shared id map, and then a transmitter's bidirectional receiver. Routing checks an access
 * mode against each target's status before handing the request to a multi-view group or straight to
 * the device. Preset changes run in a fixed order: update the list under its lock, queue an event,
 * relink video walls, reconnect powered receivers, reapply permissions, and finally adjust schedule
 * registration. Permission reads and writes go to the Authenticator2 instance.
 *
 * Keeps the server's in-memory lists of transmitters, receivers, targets, video walls, receiver groups
 * and target groups, and ties every change to them to the permission store, the persistence layer and
 * the event bus. Most public methods follow one pattern: change a list, then apply side effects such
 * as reconnecting powered receivers, rewriting per-device permissions, informing the connect-request
 * dispatcher, and publishing a numbered event. Receiver groups are reloaded from storage on each
 * lookup unless the server reports it is self-working, so group queries go through getAllGroups first.
 * A login or logout on one receiver spreads to the other members of its login group or, if there is
 * none, its login video wall. syncAll feeds every device and group into the shared connect-relation
 * manager in a fixed start, add, resolve, commit, finish order.
 *
 * Keeps the server's registries of transmitters, receivers, targets and auxiliary devices, and routes
 * device events, mode and configuration changes, session attachment and firmware upgrades through
 * them. Target lists for a receiver are filtered, copied and stamped with live link state taken from
 * the NetworkTopology singleton. Background work goes to the server thread pool or to tasks that are
 * deduplicated under the DelayedTask class lock. Bulk operations pick devices with a bit-flag
 * selector and then run a DeviceVisitor on each one. Device ids arrive either as 8-byte arrays or as
 * hex strings, and a single all-0xFF id stands for a selection code.
 *
 * Coordinates transmitters, receivers and video-wall groups. It routes operate requests to a multi-
 * view group, a video wall or a plain target, and keeps per-session favorites, receiver permissions
 * and redundancy settings. Guava EventBus handlers react to target, preset, group, status and
 * connection events by rescanning active receivers and starting background tasks per receiver. The
 * check and start of each task happen under a lock on DelayedTask.class, so each receiver gets at most
 * one task of a kind. The methods assume eventBus, permissions, both session managers, favoriteSorter and
 * store are set before use; favoriteSorter starts as null.
 *
 * Keeps the in-memory inventory of transmitters, receivers, targets, video-wall presets and accounts,
 * and serves status counts, account edits, EDID settings, device replacement and per-device link and
 * DI updates against it. Counts combine each device's power state with sessions looked up in the
 * connection manager. Removing an account moves every device and preset to the current account under a
 * lock before the account record is deleted. Replacing a device validates both ids, copies settings
 * and properties, rewrites presets, groups and permissions, and posts a result event to the caller's
 * session. Per-device background tasks are looked up and started under one shared lock.
 */
package com.obterel.KX.manager.devices;

import app.daemon.WebConfig;
import app.devicedb.BaseDataAccess;
import app.devicedb.ServiceException;
import app.event.DeviceDetailEvent;
import app.event.EventManager;
import app.event.ReceiverEvent;
import app.layout.WallParams;
import app.manager.facade.QueryParams;
import app.net.AcceptedConnection;
import app.net.Broadcaster;
import app.net.Packet;
import app.scheduler.ScheduleManager;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.main.ServiceFacade;
import com.obterel.KX.manager.messages.commands.DeviceVersionCommand;
import com.obterel.KX.manager.security.Authenticator2;
import com.obterel.KX.manager.session.ConnectionManager;
import com.obterel.KX.manager.session.KxSessionManager;
import preview.PreviewService;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import preset.polling.PresetPollingManager;
import app.user.User;
import app.event.DeviceEvent;
import app.event.TargetEvent;
import util.StringUtil;
import java.util.List;
import org.apache.commons.lang3.ArrayUtils;
import com.obterel.KX.manager.security.ActionLevel;
import com.obterel.KX.manager.security.FullPermissions;
import com.obterel.KX.manager.security.PermissionRecord;
import com.obterel.KX.manager.security.PermissionSet;
import com.obterel.KX.manager.security.PresetPermData;
import com.obterel.KX.manager.session.SourceRef;
import app.event.PresetEvent;
import app.layout.DisplayTarget;
import app.layout.OperationSet;
import com.obterel.KX.manager.security.Perm;
import com.obterel.KX.manager.session.SessionModes;
import app.vm.DeviceConfig;
import app.event.EntityEvent;
import app.scheduler.Schedule;
import bit.BiTReceiver;
import com.obterel.KX.manager.security.PermissionSpec;
import com.obterel.KX.manager.security.TargetPermData;
import com.obterel.KX.manager.security.RowColumn;
import com.obterel.KX.manager.session.ManagedSession;
import app.event.RGroupEvent;
import app.event.TGroupEvent;
import java.util.Timer;
import app.net.ConnectionHandler;
import org.apache.commons.lang3.StringUtils;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.util.thread.ThreadPool;
import com.obterel.KX.manager.main.ServerContext;
import com.obterel.KX.manager.main.Settings;
import com.obterel.KX.manager.messages.commands.CommandOptions;
import com.obterel.KX.manager.session.SessionInfo;
import app.event.BlankEvent;
import app.event.SessionEvent;
import support.FirmwarePackage;
import support.HexUtil;
import app.daemon.TargetRedundancy;
import app.event.ConnectionEvent;
import app.event.FavoriteEvent;
import app.event.LastStatusEvent;
import util.DelayedTask;
import app.scheduler.ScheduledTask;
import encoding.TimedTask;
import com.obterel.KX.manager.security.SettingsFilter;
import com.obterel.KX.manager.session.Connection2;
import com.obterel.KX.manager.session.SessionHelper;
import com.google.common.eventbus.Subscribe;
import java.util.Iterator;
import com.obterel.KX.manager.main.DeviceCounts2;
import com.obterel.KX.manager.main.MenuActions;
import com.obterel.KX.manager.main.ProfileStats;
import app.event.GlobalStateEvent;
import app.event.ResultEvent;
import app.event.WarningEvent;
import preview.Preview;
import client.ClientProxy;
import app.event.DcJackEvent;
import app.vm.VmPollTask;

/**
 * 负责控制设备管理和操作的核心类
 */
// Routes presets, groups and video walls to receivers and checks the caller's access to them.
public class DeviceManager {
	final static Logger logger = Log.getLogger(DeviceManager.class);
	public static int counter = 0;

	public static final Byte FLAG_1 = 0x01;
	public static final Byte FLAG_2 = 0x02;
	public static final Byte FLAG_16 = 0x10;
	public static final Byte FLAG_17 = 0x11;
	public static final Byte FLAG_18 = 0x12;
	public static final Byte FLAG_32 = 0x20;

	/**
	 * Refusals an RX reports as the action source of a 0x126 connection notice: it found no
	 * transmitter for the target, or the connection or target mode did not fit. No connection
	 * was set up, so preset statistics keep theirs (ConnectionStart126Cmd).
	 */
	public static final Byte NO_TRANSMITTER = 0x01;
	public static final Byte CONNECTIONMODE_MISMATCH = 0x02;
	public static final Byte TARGETMODE_MISMATCH = 0x03;

	public static final String DEFAULT_ID = "0000000000000000";
	public static final String FULL_ID = "FFFFFFFFFFFFFFFF";

	public static final int BIT_4 = 0x4;

	/**
	 * Single-bit masks whose names give their value. For example, 1 << 3 is 8 and 1 << 9 is 512.
	 */
	public static final int BIT_8 = 1 << 3;
	public static final int BIT_1 = 0x1;
	public static final int BIT_2 = 0x2;
	public static final int BIT_4_ALT = 0x4;
	public static final int BIT_8_ALT = 0x8;
	public static final int BIT_16 = 0x10;
	public static final int BIT_32 = 0x20;
	public static final int BIT_64 = 0x40;
	public static final int BIT_128 = 0x80;
	public static final int BIT_256 = 0x100;
	public static final int BIT_512 = 0x200;
	public static final int MASK_12 = 0xC;
	public static final int MASK_3 = 0x3;
	public static final int CODE_MASK = 0x30;
	public static final int LIMIT_BITRATE = 0x300;
	public static final int MASK_15 = 0xF;
	
	/**
	 * As an int this is -16. ANDing a value with it clears the low four bits, so 0x2B becomes
	 * 0x20.
	 */
	public static final int MASK_NEG16 = 0xFFFFFFF0;
	public static final int CHANNEL_BASE = 0x5;
	public static final int CHANNEL_LIMIT = 0x6;
	public static final int ROLE_NINE = 0x9;
	public static final int VALUE_10 = 0xA;
	 

	
	/**
	 * Equal to Integer.MAX_VALUE.
	 */
	public static final int 	MAX_ID         = 2147483647;
	public static final int SENTINEL_A = 0x7ffffff7;
	public static final int ERR_FIRST = 0x7ffffffb;
	public static final int SENTINEL_C = 0x7ffffdff;

	/**
	 * This is Integer.MAX_VALUE minus 2, one below LIMIT_HIGH.
	 */
	public static final int ERR_SECOND = 0x7FFFFFFD;
	public static final int LIMIT_HIGH = 0x7ffffffe;
	public static final int SENTINEL_F = 0x7ffffff5;
	public static final int ERR_THIRD = 0x7ffffff9;
	public static final int SENTINEL_FFF6 = 0x7ffffff6;
	public static final int SENTINEL_I = 0x7ffffffa;
	public static final int SENTINEL_J = 0x7fffffd5;
	public static final int SIZE_4096 = 0x1000;
	public static final int SIZE_8192 = 0x2000;
	public static final int SIZE_16384 = 0x4000;

	/**
	 * Bit 15 alone, decimal 32768.
	 */
	public static final int FLAG_32768 = 0x8000;
	public static final int VALUE_0 = 0x00;

	public static final byte[] ALL_FF_ADDRESS = new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
	public static final byte[] KEY_FE = new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe};
	public static final byte[] KEY_FD = new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfd};
	public static final int LIMIT_A = 0x7FFFFFFF;
	public static final int LIMIT_B = 0x7FFFFFFE;
	public static final int LIMIT_C = 0x7FFFFFFD;
	public static final int LIMIT_D = 0x7FFFFFFC;

	/**
	 * The data store behind the device, group, preset and location lists.
	 */
	BaseDataAccess store;

	EventManager eventBus;
	private WebConfig deviceSettings;

	/**
	 * Holds per-device and per-target-group permission records; setDeviceParameters,
	 * applyReceiverPermissions and setTGroupPermission write it, and getPcsForUser reads
	 * per-target permissions from it.
	 */
	private Authenticator2 permissions;

	/**
	 * Resolves session ids to users, temp ids and sessions, and performs logouts; connectionManager
	 * is consulted only for canConnect in markAvailableTargets.
	 */
	private KxSessionManager sessionManager;
	private ConnectionManager connectionManager;
	private AlertFactory sessionBinder = null;

	private ScheduleManager scheduleManager;
	private PresetPollingManager pollingManager;

	private PreviewService previewService;
    /**
     * Package-private, unlike the other lists, and built with this manager as its owner, as are
     * the receiver and video-wall lists.
     */
    final TransmitterList transmitters = new TransmitterList(this);
	private final ReceiverList receivers = new ReceiverList(this);
	final TargetList targets = new TargetList(this);
	private final DeviceList2 videoWalls = new DeviceList2(this);
	final GroupList targetGroups = new GroupList(this);
	private final DeviceList accounts = new DeviceList(this);
	
	/**
	 * Starts as null; getCurrentAccountId, getAccountName and saveAccount all read it, so it must
	 * be set before those calls.
	 */
	private IntStringDevice currentAccount = null;

	private final OptionList rxGroups = new OptionList(this);
	/**
	 * Devices in this map are what the count methods report as unmanaged: receivers in
	 * countReceiverStatus, everything else in countVideoStatus.
	 */
	private final ConcurrentHashMap<String, DeviceBase2> unmanagedDevices = new ConcurrentHashMap<>();
    /**
     * Dereferenced by getTargetsForSession, addFavorite and removeFavorite, so it must be set
     * before any favorite call.
     */
    private FavoriteSorter favoriteSorter = null;
	/**
	 * Scheduled presets are registered here when created or saved and unregistered when replaced
	 * or removed.
	 */
	private ConnectRequestDispatcher requestDispatcher = new ConnectRequestDispatcher(this);
	private static int instanceId = 0;

	/**
	 * Stays -1 until initServices reads the hardware device limit; checkRxLimit treats any
	 * non-positive value as no limit.
	 */
	private int deviceLimit = -1;
	/**
	 * Held only while saveAccount moves devices off a removed account.
	 */
	private Object locationLock = new Object();

	public static final String DEFAULT_CODE = "11112222";

	/**
	 * Static, so every instance shares it; it stays -1 until detectCnVersion or setCnVersionFlag
	 * assigns 0 or 1.
	 */
	private static Integer cnVersionFlag = -1;

	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;

	public int getCnVersionFlag() {
		synchronized (DeviceManager.class) {
			return cnVersionFlag.intValue();
		}
	}

	public void setCnVersionFlag(int cnVersionFlag) {
		synchronized (DeviceManager.class) {
			this.cnVersionFlag = cnVersionFlag;
		}
	}

	/**
	 * Transmitters are checked before receivers, and the first device that reports a CN version
	 * stops the scan with 1. If no device reports one, including when both lists are empty, the
	 * flag becomes 0.
	 */
	public int detectCnVersion() {
		synchronized (DeviceManager.class) {
			// at least one CN-version TX enables CN version
			for (TransmitterDevice tx : transmitters.values()) {
				if (tx.isCNVersion()) {
					cnVersionFlag = 1;
					return cnVersionFlag;
				}
			}

			// at least one CN-version RX enables CN version
			for (RxDevice rx : receivers.values()) {
				if (rx.isCNVersion()) {
					cnVersionFlag = 1;
					return cnVersionFlag;
				}
			}
			cnVersionFlag = 0;
			return cnVersionFlag;
		}
	}

	/**
	 * The order matters here: eventBus must be assigned before AlertFactory is built with it and
	 * before register, and store must exist before initDefaults. initDefaults gets 0, so
	 * the log store refresh is skipped at startup. deviceLimit is read last, so limit checks made
	 * during loading still see -1.
	 */
	public void initServices() {
		this.store = ServerMain.getLogStore();
		this.eventBus = ServerMain.getMessageBus();

		this.sessionManager = ServerMain.getSessionManager();
		this.sessionBinder = new AlertFactory(this, sessionManager, eventBus);
		eventBus.register(this);

		this.deviceSettings = ServerMain.getWebConfig();
		this.permissions = ServerMain.getAuthenticator();

		this.connectionManager = ServerMain.getSessionRegistry();
		this.scheduleManager = ServerMain.getTaskScheduler();

		this.pollingManager = ServerMain.getPollingManager();
		this.previewService = new PreviewService();

		this.initDefaults(0);

		this.favoriteSorter = ServerMain.getFavoriteSorter();
		deviceLimit = ServiceFacade.getHardwareInfo().deviceLimit;
	}

	public TransmitterList getTransmitters() {
		return this.transmitters;
	}

	public ReceiverList getReceivers() {
		return this.receivers;
	}

	public TargetList getTargets() {
		return this.targets;
	}

	public OptionList getRxGroups() {
		return this.rxGroups;
	}

	public DeviceList2 getVideoWalls() {
		return this.videoWalls;
	}

	public GroupList getTargetGroups() {
		return this.targetGroups;
	}

	public void setTargetCacheValid(boolean valid) {
		targets.setValid(valid);
	}

	public void setReceiverCacheValid(boolean valid) {
		receivers.setValid(valid);
	}

	public void setTransmitterCacheValid(boolean valid) {
		transmitters.setValid(valid);
	}

	/**
	 * The state of one managed or unmanaged device, or null when no device has the id.
	 */
	public DeviceStatus getDeviceStatus(String sessionId, String id) {
		DeviceBase2 dev = getDeviceById(id);
		return dev == null ? null : new DeviceStatus(dev);
	}

	public ConcurrentHashMap<String, DeviceBase2> getDeviceMap() {
		return this.unmanagedDevices;
	}

	/**
	 * Loads everything from storage, and first makes sure the "Unallocated" location exists,
	 * creating it with an empty id if the lookup finds nothing. Transmitters and receivers load
	 * before targets, and groups load before targets.refreshMatches. linkVideoWalls runs last
	 * because it needs the video wall list filled. A ServiceException stops the remaining loads
	 * and is only printed.
	 */
	public void initDefaults(int callerId) {
		try {

			accounts.getAll();
			currentAccount = accounts.findByName("Unallocated");
			if (currentAccount == null) {
				currentAccount = new IntStringDevice("", "Unallocated", "");
				try {
					accounts.addNew(currentAccount);
					System.err.println("success create location 'Unallocated'");
				} catch (ManagerException e) {
					System.err.println("failed create location 'Unallocated'");
				}
			}
			transmitters.getAll();
			receivers.getAll();
			// Only a non-zero caller rewrites the alarm sound files from the store; the startup call
			// from initServices passes 0.
			if (callerId != 0)
				store.exportAlarmSounds();

			targets.getAll();
			videoWalls.getAll();

			targetGroups.getAll();
			targets.refreshMatches();

			rxGroups.getAll();
			linkVideoWalls();
		} catch (ServiceException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Auto-add applies only when the web setting is on and the device is not already managed. A
	 * failed add is printed and never reaches the caller.
	 */
	public void onDeviceAdded(DeviceBase2 device) {
		try {

			if (deviceSettings.isAutoAddDevice()) {
				if (!device.isManaged()) {
					addDeviceByIds(null,
							device.getId());
				}
			}
		} catch (ServiceException e) {
			e.printStackTrace();
		}
	}

	// binds each normal preset to the video walls its items refer to
	private void linkVideoWalls() {
		synchronized (videoWalls) {
			for (Device dev : videoWalls.values()) {
				dev.clearBoundPresets();
			}

			for (Device preset : videoWalls.values()) {
				if (preset.isNormalPreset()) {
					for (PresetItem item : preset.getItems()) {
						if (item.isVideoWall()) {
							String vwDevId = item.getFirstRxId();
							if (vwDevId != null)
								try {
									Device videoWall = (Device) videoWalls.getById(vwDevId); // update corresponding vw devices
									// The id may name a device that is not a video wall; such a
									// match is skipped and the preset is not bound to it.
									if (videoWall != null && videoWall.isVideoWall()) {
										videoWall.addBoundPreset(preset);
									}
								} catch (ServiceException e) {
									// lookup failure is ignored
								}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns a snapshot array; later changes to the map do not affect it.
	 */
	public DeviceBase2[] getAllDevices() {
		return unmanagedDevices.values().toArray(new DeviceBase2[0]);
	}

	/**
	 * Fills an array as large as the whole map, then trims it to the receivers that passed the
	 * filter. For example, with 5 devices of which 2 are powered receivers not in status 64, the
	 * result has length 2. Any exception is printed and gives an empty array.
	 */
	public RxDevice[] getReceiverDevices(String user) {
		if (this.unmanagedDevices.isEmpty()) {
			return new RxDevice[0];
		}
		try {
			Object[] allDevices = this.unmanagedDevices.values().toArray();
			int allDeviceNum = allDevices.length;
			RxDevice[] result = new RxDevice[allDeviceNum];
			int j_stop = 0;
			for (int i = 0; i < allDeviceNum; ++i) {
				DeviceBase2 device = (DeviceBase2) allDevices[i];
				if ((!device.isReceiver()) || (device.getStatus() == 64) || (!device.isPowerOn())) {
					continue;
				}
				result[(j_stop++)] = ((RxDevice) device);
			}

			RxDevice[] rev = Arrays.copyOf(result, j_stop);
			return rev;
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return new RxDevice[0];
	}

	/**
	 * Works the same way as getReceiverDevices, but keeps powered transmitters that are not in
	 * status 64.
	 */
	public TransmitterDevice[] getTransmitterDevices(String user) {
		if (unmanagedDevices.isEmpty()) {
			return new TransmitterDevice[0];
		}
		try {
			Object[] allDevices = unmanagedDevices.values().toArray();
			int allDeviceNum = allDevices.length;
			TransmitterDevice[] result = new TransmitterDevice[allDeviceNum];
			int j_stop = 0;
			for (int i = 0; i < allDeviceNum; ++i) {
				DeviceBase2 device = (DeviceBase2) allDevices[i];
				if ((!device.isTransmitter()) || (device.getStatus() == 64) || (!device.isPowerOn())) {
					continue;
				}
				result[(j_stop++)] = ((TransmitterDevice) device);
			}
			return Arrays.copyOf(result, j_stop);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return new TransmitterDevice[0];
	}

	public DeviceBase2 getDevice(String devKey) {
		return this.unmanagedDevices.get(devKey);
	}

	private void clearDevices() {
		this.unmanagedDevices.clear();
	}

	/**
	 * put replaces any entry already stored under the same id.
	 */
	private DeviceBase2 putDevice(DeviceBase2 dev) {
		unmanagedDevices.put(dev.getId(), dev);
		return dev;
	}

	/**
	 * A non-positive limit disables the check. Receivers and transmitters count together against
	 * one limit: with a limit of 10, 6 receivers plus 4 transmitters reach it and the next add is
	 * refused. The checked ServiceException is passed through rethrowUnchecked, so this method
	 * declares no throws clause.
	 */
	public void checkRxLimit() {
		try {
			if (deviceLimit <= 0)
				return;
			if (receivers.size() + transmitters.size() >= deviceLimit) {
				throw new ServiceException(ResultCode.EXCEED_LIMIT);
			}
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	/**
	 * Reads the virtual transmitter limit from hardware info on every call, and compares it with
	 * the number of targets.
	 */
	public void checkTxLimit() {
		try {
			int limit = ServiceFacade.getHardwareInfo().virtualTxLimit;
			if (limit <= 0)
				return;
			if (targets.size() >= limit) {
				throw new ServiceException(ResultCode.EXCEED_LIMIT);
			}
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	/**
	 * Presets and video walls share one list. Type 2 entries are counted against videoWallLimit
	 * and type 1 entries against presetLimit, and a limit of 0 or less means unlimited.
	 */
	public void checkLimit(boolean isVideoWall) {
		try {
			if (isVideoWall) {
				int limit = ServiceFacade.getHardwareInfo().videoWallLimit;
				int at = videoWalls.countByType(2);
				if (limit > 0 && at >= limit)
					throw new ServiceException(ResultCode.EXCEED_LIMIT);
			} else {
				int limit = ServiceFacade.getHardwareInfo().presetLimit;
				int at = videoWalls.countByType(1);
				if (limit > 0 && at >= limit)
					throw new ServiceException(ResultCode.EXCEED_LIMIT);
			}
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	/** Throws the given failure unchanged, checked or not; declared to return so callers can write "throw rethrowUnchecked(t)". */
	private static RuntimeException rethrowUnchecked(Throwable thrown) {
		return DeviceManager.<RuntimeException>sneakyThrow(thrown);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> T sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private void removeDevice(String devId) {
		this.unmanagedDevices.remove(devId);
	}

	/**
	 * Removing first means registerDevice always starts from an empty slot for that id.
	 */
	public void replaceDevice(DeviceBase2 dev) {
		String devId = dev.getId();
		removeDevice(devId);
		putDevice(dev);
	}

	public DeviceBase2 addDevice(String user, String devId) throws ServiceException {
		return addDeviceByIds(user, devId);
	}

	/**
	 * Synchronized on the manager, so concurrent adds cannot both pass the slot check. The steps
	 * run in order: a license slot check, then validation by kind, then a 261 event to the
	 * requesting session when a user is given, then connectDevice in MODE_ONE. Any result other
	 * than SUCCESS becomes a ServiceException carrying that code.
	 */
	synchronized DeviceBase2 addDeviceInternal(String user, DeviceBase2 dev) throws ServiceException {
		DeviceBase2 result = null;

		if (getAvailableSlots(1) == 0)
			throw new ServiceException(ResultCode.EXCEED_LIMIT_NOLICENSE);

		if (dev.isReceiver()) {
			this.refreshReceiver((RxDevice) dev);

			if (user != null)
				eventBus.enqueueForSession(new ReceiverEvent(261, (RxDevice) dev), user);
		} else {
			this.refreshTransmitter((TransmitterDevice) dev);

			if (user != null)
				eventBus.enqueueForSession(new DeviceDetailEvent(261, (TransmitterDevice) dev), user);
		}
		ResultCode rc = connectDevice(dev, MODE_ONE);
		if (rc != ResultCode.SUCCESS)
			throw new ServiceException(rc);
		result = dev;
		return result;
	}

	/**
	 * ids is a comma-separated list, and a null value fails at split. With exactly one match that
	 * device is used and must be powered on. With several matches each device goes to a
	 * PowerOnCallback, and control then
	 * continues to the closing throw. No match throws DEVICE_NOT_FOUND.
	 */
	public DeviceBase2 addDeviceByIds(String user, String ids) throws ServiceException {

		String tmpDevIds =ids ;

		String[] devIds = tmpDevIds.split(",");
		DeviceBase2[] tmpDevices = getDevicesById(devIds);
				
		if (tmpDevices.length == 1) {
			DeviceBase2 tmp = tmpDevices[0];
			if (tmp.isPowerOn()) {
				return addDeviceInternal(user, tmp);
			} else {
				throw new ServiceException(ResultCode.DEVICE_IS_OFFLINE, "Device is offline.");
			}
		} else if (tmpDevices.length > 1) {
			runGroupAction(tmpDevices, new PowerOnCallback(this, user), 100);
		}
		throw new ServiceException(ResultCode.DEVICE_NOT_FOUND, "Device was not found.");
	}



	/**
	 * touchLastManagerCommand is called before anything is sent. MODE_ONE tells the device which
	 * manager to talk to and how to reach it. Any other mode writes only the modeFlag property
	 * through the device itself.
	 */
	private ResultCode connectDevice(DeviceBase2 tmp, int modeFlag) {
		final QueryParams qparams = new QueryParams();
		qparams.put("modeFlag", Integer.toString(modeFlag));
		tmp.touchLastManagerCommand();
		if (modeFlag == MODE_ONE) {
			// The address used is the local end of the device's existing connection, so the device
			// is told the interface it already reaches. Without a connection, the server's local
			// host address is used instead.
			String managerIp = null;
			AcceptedConnection con = tmp.getNetConnection();
			if (con != null) {
				managerIp = con.getLocalAddr();
			}
			if (managerIp == null) {
				managerIp = ServerMain.getLocalHostAddress();
			}
			qparams.put("ManagerIP", managerIp);
			qparams.put("ManagerPort", Integer.toString(ServerMain.getDeviceInterfacePort()));
			if (tmp instanceof TransmitterDevice) {
				// Only transmitters whose type equals "KX", ignoring case, also get the VHUB
				// setting.
				if (tmp.getDevKtype().equalsIgnoreCase("KX"))
					qparams.put("VHUB", Integer.toString(ServerMain.getGlobalSettings().getVHUB()));
			}
			// When the server is not standalone, the sender also gets a RefreshTask for this
			// device.
			if (!ServerMain.isSelfStandalone())
				return new DeviceUpdateSender(qparams, tmp).send(new RefreshTask(this, tmp));
			else
				return new DeviceUpdateSender(qparams, tmp).send();
		} else {
			return tmp.writeProperties(qparams);
		}

	}

	public void scanDevices(String sessionName, boolean remote, String subnet, String searchip, String token) {
		DeviceManager.sendScan(remote, subnet, searchip, token);
	}

	/**
	 * With more than one local address the scan runs on its own thread, so the caller is not held
	 * up while each interface broadcasts. With a single address it runs on the caller's thread.
	 */
	public static void sendScan(boolean remote, String subnet, String searchip, String token) {
		// with more than one local interface, scan on a separate thread
		if (ServerMain.getAllLocalAddresses().length > 1)
			new DeviceActionThread("Device Scanner", remote, subnet, searchip, token).start();
		else
			sendBroadcast(remote, subnet, searchip, token);

	}

	/**
	 * One AddressInfo is reused for every interface. ipAddr is overwritten before each packet is
	 * built, so each broadcast carries the address of the interface it leaves from. Building the
	 * packet before setting ipAddr would send the previous interface's address.
	 */
	public static void sendBroadcast(boolean remote, String subnet, String searchip, String token) {
		redundancy.SyncPeerInfo prop = ServerMain.getAddressInfo((String) null);

		InetAddress[] addresses = ServerMain.getAllLocalAddresses();
		for (int i = 0; i < addresses.length; i++) {
			prop.ipAddr =  addresses[i].getAddress();
			Packet pkt = new DeviceVersionCommand().buildRequest(260, prop);
			
			logger.debug("Send broadcast(local={}, subnet={}, searchip={})  via NIC:{} from:{}",remote, subnet, searchip, addresses[i].getHostAddress(),token);
			Broadcaster.sendToAll(remote, subnet, searchip, pkt, addresses[i]);
		}
	}

	/**
	 * A local scan passes a null subnet, while a remote scan passes empty subnet and search
	 * strings.
	 */
	public static void scanLocal(String searchip, String token) {
		sendScan(false, null, searchip, token);
	}

	public static void scanRemote(String token) {
		sendScan(true, "", "", token);
	}

	/**
	 * Transmitters are searched first, so an id present in both lookups resolves to the
	 * transmitter.
	 */
	public DeviceBase2 getDeviceById(String id) {
		DeviceBase2 d = findTransmitter(id);
		if (d == null)
			d = findReceiver(id);
		return d;
	}

	public int getTransmitterCount() {
		return transmitters.size();
	}

	/**
	 * A null from ensureLoaded means the list is not loaded, and it is passed on as null. When
	 * pwrOnly is false every transmitter is kept.
	 */
	public TransmitterDevice[] getTransmittersFiltered(String user, boolean pwrOnly) throws ServiceException {
		TransmitterDevice[] all = (TransmitterDevice[]) transmitters.ensureLoaded();
		if (all == null)
			return null;

		TransmitterDevice[] result = new TransmitterDevice[all.length];
		int resultIndex = 0;
		for (TransmitterDevice d : all) {
			if (!pwrOnly || d.isPowerOn())
				result[resultIndex++] = d;

		}
		return Arrays.copyOf(result, resultIndex);
	}

	/**
	 * user is a session id and is resolved through the session manager; an unknown session gives
	 * null. Admins get the whole filtered list. Other users get only those transmitters whose
	 * permission value is above 0 and that are still in the filtered list. The order follows the
	 * permission map's iteration, not the original list.
	 */
	public TransmitterDevice[] getTransmittersForUser(String user, boolean pwrOnly) throws ServiceException {
		TransmitterDevice[] filtered = getTransmittersFiltered(user, pwrOnly);
		if (filtered == null)
			return null; // not loaded
		// non-admin users only get the transmitters assigned to them
		TransmitterDevice[] result = filtered;
		User usr = sessionManager.getLoginUserBySessionId(user);
		if (usr == null)
			return null;

		if (!usr.isAdmin()) {
			ArrayList<TransmitterDevice> txlst = new ArrayList<>(Arrays.asList(filtered));
			ArrayList<TransmitterDevice> filterd_result = new ArrayList<>();
			for (Map.Entry<String, RowColumn> me : permissions.getEffectiveData(usr.getId()).getTargetPermData().getTargetPerms().entrySet()) {
				String sKey = me.getKey();
				if (me.getValue().getPermission() > 0) {
					TransmitterDevice tx = findTransmitter(sKey);
					if (tx != null && txlst.contains(tx)) {
						filterd_result.add(tx);
					}
				}
			}
			// When the counts match, the original filtered array is returned as it is. For
			// example, 3 filtered transmitters with 2 permitted gives a new array of length 2.
			if (filterd_result.size() != filtered.length) {
				result = new TransmitterDevice[filterd_result.size()];
				filterd_result.toArray(result);
			}
		}
		return result;
	}

	public TransmitterDevice[] getPoweredTransmitters() {
		Collection<TransmitterDevice> all = transmitters.values();
		TransmitterDevice[] result = new TransmitterDevice[all.size()];
		int resultIndex = 0;
		for (TransmitterDevice d : all) {
			if (d.isPowerOn())
				result[resultIndex++] = d;
		}

		return Arrays.copyOf(result, resultIndex);
	}

	public TransmitterDevice getTransmitter(String devId) {
		try {
			return (TransmitterDevice) transmitters.getById(devId);
		} catch (ServiceException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Properties are refreshed only for a powered transmitter. The transmitter is returned whether
	 * or not it is powered, and null is returned when the id is unknown.
	 */
	public TransmitterDevice resetTransmitter(String user, String id) {
		TransmitterDevice tx = findTransmitter(id);
		if (tx != null) {
			if (tx.isPowerOn()) {
				tx.refreshPropertiesIfStale();
			}
		}
		return tx;
	}

	/**
	 * The transmitter list is tried first. If it has no match, the id map is used, but only for a
	 * device that reports itself as a transmitter. A ServiceException is printed and leaves the
	 * result null.
	 */
	public TransmitterDevice findTransmitter(String sKey) {
		TransmitterDevice tx = null;
		try {
			tx = (TransmitterDevice) transmitters.getById(sKey);
			if (tx == null) {
				DeviceBase2 d = unmanagedDevices.get(sKey);
				if (d != null && d.isTransmitter())
					tx = (TransmitterDevice) d;
			}
		} catch (ServiceException e) {
			e.printStackTrace();
		}
		return tx;
	}

	/**
	 * setManaged runs only when addNew did not throw.
	 */
	public void addTransmitter(TransmitterDevice dev) throws ServiceException {
		transmitters.addNew(dev);
		dev.setManaged(true);
	}



	private void createTestTransmitters(int sitenum, int num) {
		int ipinit = 264;
		String baseid = "1a1b1c1" + sitenum + "00";
		String baseip = "192.168." + sitenum + ".";
		String basemac = "A0:A1:A2:A3:A" + sitenum + ":";
		for (int i = 1; i <= num; i++) {
			String nstr = "" + i;
			if (i < 10) {
				nstr = "0" + i;
			}
			String serno = String.format("%02x", i);
			String ipstr = baseip + nstr;
			String iddev = baseid + serno + "0000";
			String devname = "Tx" + sitenum + "@" + i;
			String manufact = "";
			if (findTransmitter(iddev) == null) {
				TransmitterDevice txdev = new TransmitterDevice(iddev, devname, "This is a " + devname, manufact, 1,
						ipstr, 255, ipinit, basemac + serno, "192.168.1.250", "192.168.1.251", 20, 16, 200, 20, 0, 1,
						"Edid=1");
				try {
					addTransmitter(txdev);
					// Each added transmitter is also placed into the id map, so getDevice and
					// findTransmitter can reach it.
					replaceDevice(txdev);
					System.err.println(" Test Tx added: " + ipstr);
				} catch (ServiceException e) {
					System.err.println(" Test Tx add  Failed: " + ipstr + "  " + e.toString());
				}
			}
		}
	}

	private void createTestDevices() {
		createTestVirtualTx(1, 250, "001074C802050000");
		createTestVirtualTx(2, 250, "001074C8010B0000");
	}

	/**
	 * Each virtual transmitter gets a freshly generated id. A failure is printed and the loop
	 * moves on to the next index.
	 */
	private void createTestVirtualTx(int sitenum, int num, String mac) {
		for (int i = 1; i <= num; i++) {
			try {
				DeviceInfo property = new DeviceInfo("", "VirtualTX" + i + "@" + sitenum, "This is a Virtual Tx", "KE",
						"1", mac, mac, mac, mac);
				String iddev = DeviceTarget.generateId();
				property.setId(iddev);
				targets.registerTarget(property);

				System.err.println(" Test Virtual Tx" + mac + " added " + sitenum + " " + i);
			} catch (Exception e) {
				System.err
						.println(" Test Virtual Tx" + mac + " add  Failed: " + sitenum + " " + i + "  " + e.toString());
			}
		}
	}

	/**
	 * Receivers are grouped in pairs. On each even index, the ids collected so far become one
	 * video wall while i / 2 is below videoWallNum, and the collection is then reset. With
	 * videoWallNum 3, walls are made at i = 2 and i = 4 but not at i = 6. The pairing check sits
	 * inside the not-found branch, so an existing receiver skips it.
	 */
	private void createTestReceivers(int sitenum, int num, int videoWallNum) {
		int ipinit = 520;
		String baseid = "2a1b1c1" + sitenum + "00";
		String baseip = "092.168." + sitenum + ".";
		String basemac = "B0:A1:A2:A3:A" + sitenum + ":";
		String combinedRxIds = "";
		for (int i = 1; i <= num; i++) {
			String nstr = "" + i;
			if (i < 10) {
				nstr = "0" + i;
			}
			String serno = String.format("%02x", i);
			String ipstr = baseip + nstr;
			String iddev = baseid + serno + "0000";
			String devname = "RX" + sitenum + "@" + i;
			String manufact = "";
			if (findReceiver(iddev) == null) {
				RxDevice rxdev = new RxDevice(iddev, devname, "This is a test" + devname, manufact, 1, ipstr, 1,
						ipinit, basemac + serno, null, null, null);
				try {
					addReceiver(rxdev);
					// Only receivers that were added join the pending wall, and the ids are joined
					// with commas.
					combinedRxIds = combinedRxIds + ((combinedRxIds.length() > 0) ? "," : "") + iddev;
					System.err.println(" Test Rx added: " + ipstr);
				} catch (ServiceException e) {
					System.err.println(" Test Rx add  Failed: " + ipstr + "  " + e.toString());
				}
				// every two receivers form one video wall
				if (i % 2 == 0) {
					if (i / 2 < videoWallNum) {
						createTestVideoWall(sitenum, i / 2, combinedRxIds);
					}
					combinedRxIds = "";
				}
			}
		}
	}

	/**
	 * Holds the videoWalls lock, the same lock linkVideoWalls takes. The wall is type 2, the same
	 * type checkLimit counts as a video wall. Its single item lists the receiver ids followed by
	 * ",,". The parsed parameters describe a 2 by 2 wall with three layouts.
	 */
	private void createTestVideoWall(int sitenum, int num, String rxIds) {
		synchronized (videoWalls) {
			try {
				PresetItem[] items = new PresetItem[1];

				items[0] = new PresetItem(0, rxIds + ",,", null, null);
				Device videoWall = new Device("", "VW_" + sitenum + "@" + num, "This is a testVW" + num,
						"KE", 2);
				videoWall.setItems(items);
				videoWall.setTvwallParams(WallParams.parse(
						// 2X2
						"{\"bezelX\":20,\"bezelY\":20,\"boundlessMode\":0,\"boundlessSwitch\":false,\"currentLayoutId\":0,\"defaultLayoutId\":1,\"dimensionX\":2,\"dimensionY\":2,\"layouts\":[{\"grouping\":[{\"groupingType\":2,\"members\":[1,2,3,4],\"options\":{\"displayArea\":null,\"flip\":0,\"halign\":0,\"scaleMode\":0,\"valign\":0},\"targetIds\":[\"\"]}],\"layoutId\":1,\"name\":\"Videowall\"},{\"grouping\":[{\"groupingType\":3,\"members\":[1,2,3,4],\"options\":{\"displayArea\":null,\"flip\":0,\"halign\":0,\"scaleMode\":0,\"valign\":0},\"targetIds\":[\"\"]}],\"layoutId\":2,\"name\":\"Splitter\"},{\"grouping\":[{\"groupingType\":1,\"members\":[1,2,3,4],\"options\":{\"displayArea\":null,\"flip\":0,\"halign\":0,\"scaleMode\":0,\"valign\":0},\"targetIds\":[\"\"]}],\"layoutId\":3,\"name\":\"Customized\"}],\"loginFlag\":false,\"paramType\":0,\"scaleMode\":0,\"screens\":null}"));
				// addNew returns the stored wall, whose id is the one printed, since the wall was
				// built with an empty id.
				Device da = (Device) videoWalls.addNew(videoWall);
				System.err.println(" Test VideoWall added: " + da.getId());
			} catch (ServiceException e) {
				System.err.println(" Test Video Wall add  Failed:   " + e.toString());
			}
		}
	}


	
 
	/**
	 * 为指定索引批量生成测试配置
	 */
	private void createTestProfiles(int wallIndex, int endpointCount) {
		// Ids are built from wallIndex and i as two hex digits; e.g. wallIndex 3, i 10 gives
		// "2a1b1c13000a0000", 16 characters like DEFAULT_ID while wallIndex is one digit.
		for (int i = 0; i < endpointCount; i++) {
			String suffix = String.format("%02x",  i);
			this.addTestProfile(wallIndex, i, "2a1b1c1"+wallIndex+"00"+suffix+"0000", "1a1b1c1"+wallIndex+"00"+suffix+"0000");
		}
    }
 
	private void addTestProfile(int index, int i, String string, String string2) {
        
		// Locking videoWalls serializes concurrent inserts made through this method.
		synchronized(this.videoWalls) {
			try {
				Device device = new Device("", "profile_" + index +"@" +i,"This is a test Profile" + i, "KE", 1);
				PresetItem[] items = new PresetItem[1];
				items[0] = new PresetItem(1, string, string2, null);
				device.setItems(items);
				// addNew returns the stored object, so the id printed below comes from that object
				// and not from the one built above.
				device = (Device) this.videoWalls.addNew(device);
				System.err.println( " Test Profile added: " + device.getId());
				
			} catch (ServiceException e) {
				// A failed insert is only logged, so createTestProfiles goes on with the next
				// index.
				System.err.println( " Test Profile add  Failed:   " +e.toString());
				
			}
			
		}
	}
	
	
 
	/**
	 * 将指定设备从受管理列表中取出并标记为未管理
	 * @param device 要取消管理的设备
	 * @return 被取出的设备，不存在时为null
	 */
	private DeviceBase2 unmanageDevice(DeviceBase2 device) {
		DeviceBase2 retVal = null;
		String id = device.getId();
		if(device instanceof TransmitterDevice){
			// Transmitters are taken from the transmitter list and lose their status-monitor
			// entry; any other device type is looked up in the receiver list.
			retVal = this.transmitters.takeById(id);
			ServerMain.getVmManager().clearLinkTxId(id);
		}else{
			retVal = this.receivers.takeById(id);
		}
		// A null result means the id was not in the chosen list, so nothing is flagged or handed
		// on.
		if (retVal != null){
			retVal.setManaged(false);

			// Only a powered-on device is passed to putDevice; an offline one is not passed on.
			if(retVal.isPowerOn())putDevice(retVal);
		}
		return retVal;
	}
	
	
	/**
	 * 将指定发送端从受管理记录中注销
	 * 同时同步其关联目标并断开相关会话
	 * @param device 要注销的发送端
	 * @param sessionId 发起操作的会话ID
	 */
	public void unmanageTransmitter(TransmitterDevice device, String sessionId){
		
		// The event goes only to the calling session, and only when the device was managed. Target
		// sync and the session disconnect run either way, so calling this on an unmanaged
		// transmitter still refreshes its targets.
		if(device.isManaged()){
			unmanageDevice(device);
			this.eventBus.enqueueForSession(new DeviceDetailEvent(262, device), sessionId);
		}
		syncTargets(device);
		disconnectSessions(true);
	}
	
	/**
	 * 将指定接收端从受管理记录中注销，离线时同时清除其组及预置绑定
	 */
	public void unmanageReceiver(RxDevice device, String sessionId){
		
		if(device.isManaged()){
			this.unmanageDevice(device);
			this.eventBus.enqueueForSession(new ReceiverEvent(262, device), sessionId);
		}
		// Group and preset bindings are cleared only for an offline receiver; an online one keeps
		// them after being unmanaged.
		if(!device.isPowerOn()){
			clearReceiverBindings(device);
		}
		closeSessions(true);
	}
 
	
	/**
	 * 清除设备接收器的绑定关系
	 * 包括移除关联的组及预置管理
	 * @param device 待处理的设备实例
	 */
	
	private void clearReceiverBindings(RxDevice device) {
		String id= device.getId();
		// At most one group and one video wall are removed, each found by the receiver id, and
		// both removals pass a null session id.
		RxGroup g = this.findGroupByMember(id);
		if(g!=null){
			this.removeGroup(null, g.getId());
		}
		Device pst = this.findVideoWall(id);
		if(pst!=null){
			this.removePreset(null, pst.getId());
		}
		
		
		
	}

	
 
	/**
	 * 将未管理列表中的接收端转为受管理，并按全局设置更新其登录要求
	 * @param device 需要处理的接收端
	 */
	private void refreshReceiver(RxDevice device) throws ServiceException {
		

		String id = device.getId();
		// The instance taken from unmanagedDevices is the one that gets managed; the argument only
		// supplies the id. Nothing happens when the pool has no entry.
		RxDevice dev = (RxDevice)this.unmanagedDevices.get(id);
		if(dev != null){
			this.addReceiver(dev);
			// The login flag is reset from the global setting on every move into the managed list,
			// replacing any per-device value.
			dev.setLoginRequired(ServerMain.getGlobalSettings().isRxLoginRequired());
			this.removeDevice(id);
			this.closeSessions(true);
		}
		
	}
	
	/**
	 * 将未管理列表中的发送端转为受管理，并挂接其目标
	 * 
	 * @param device 需要处理的发送端
	 */
	public void refreshTransmitter(TransmitterDevice device) throws ServiceException {
		
		String id = device.getId();
		TransmitterDevice dev = (TransmitterDevice)this.unmanagedDevices.get(id);
		// Same move as refreshReceiver, but the target wiring must also be done for a transmitter.
		if(dev == null) return;
		this.addTransmitter(dev);
		// If attachTargets throws ServiceException, removeDevice is never reached and the device
		// stays in unmanagedDevices although addTransmitter has already run.
		this.attachTargets(dev);
		this.removeDevice(id);
		this.disconnectSessions(true);
		this.scheduleRefresh(id, "_moveInManagered");
		
	}
	
	public void attachTargets(TransmitterDevice device) throws ServiceException {
		
		String id = device.getId();
		// First pass: every associated target that is not bound re-reads its transmitter state
		// from this device; a null or empty map skips this.
		Map<String, DeviceTarget> map = device.getAssociatedTargets();
		if(map!=null&&map.size()>0){
			for(DeviceTarget dev: map.values()){
				if(!dev.isBound())
					dev.syncTxStatus(device);
			}
		}
		
	
		DeviceTarget tar = null;
		// The containsKey check and addNew both run under the manager lock, so callers that hold
		// this lock cannot add a second target for the same transmitter id.
		synchronized(this){
			if(!this.targets.containsKey(id)){
				 // An existing bound target is registered again on the device through addTarget;
				 // otherwise a new BoundReceiver wraps the device and addTarget is not called
				 // here.
				 tar = device.getBoundTarget();
				if(tar == null){
					tar = new BoundReceiver(device); 	
				}else{
					device.addTarget(tar);
				}
				
				this.targets.addNew(tar);
				this.eventBus.enqueue(new TargetEvent(513, tar));
			}
			
		}
	}
	
	/**
	 * 取消设备之间的绑定关系
	 * @param device 需要处理的设备对象
	 */
	public void detachTargets(TransmitterDevice device){

		String id = device.getId();
		// The target keyed by the transmitter's own id is removed from both the target list and
		// the device.
		DeviceTarget tar = (DeviceTarget)this.targets.getById(id);
		if(tar != null){
			this.removeTarget(id);
			device.removeTarget(tar);
		}
	
		Map<String, DeviceTarget> map = device.getAssociatedTargets();
		if(map!=null&&map.size()>0){
			// The loop runs over a copied array, so device.removeTarget can change the associated
			// map without affecting the iteration.
			DeviceTarget[] array = map.values().toArray(new DeviceTarget[0]);
			for(DeviceTarget dev: array){
				
				// Non-bound targets are released only while the transmitter is offline. Every
				// target here that is not a BoundReceiver is cast to TxMappedDevice.
				if(dev != null && !(dev instanceof BoundReceiver) && !device.isPowerOn()){
					device.removeTarget(dev);
					
					((TxMappedDevice)dev).clearTx(device);
				}
			}
		}
	}
	
	
	/**
	 * 将旧传输器替换为新传输器，并更新所有相关设备映射表
	 * @param oldDev 原始的传输设备
	 * @param newDev 新增的替代传输设备
	 */
	public void replaceTransmitter(TransmitterDevice oldDev, TransmitterDevice newDev, String sessionId) throws ServiceException{
		
		String id2 = oldDev.getId();
		String id = newDev.getId();
		DeviceTarget targetTmp2 = oldDev.getBoundTarget();
		DeviceTarget targetTmp = newDev.getBoundTarget();
		// Only when both transmitters own a bound target is the old one unlinked from the new one
		// and the new one rebound for the session.
		if(targetTmp2!=null&&targetTmp!=null){
			newDev.removeTarget(targetTmp2);
			this.bindTransmitter(newDev);
		}
		
		// ensureLoaded may throw ServiceException after the bound-target step above has already
		// been applied.
		DeviceTarget[] targets = (DeviceTarget[])this.targets.ensureLoaded();
		for(DeviceTarget tar: targets){
			if(tar == null)
				continue;
			// A BoundReceiver carrying the old id is not rebuilt; only its entry in favoriteSorter is
			// renamed from the old id to the new one.
			if(tar instanceof BoundReceiver){
				if(tar.getId().equals(id2)){
					this.favoriteSorter.updateItem(id2, id);
				
				}
				
			}else{
				// replaceTx reports whether this target referred to the old transmitter; only
				// changed targets get an event and are saved through updateTarget.
				boolean b = ((TxMappedDevice)tar).replaceTx( oldDev, newDev);
				if(b){
					this.eventBus.enqueue(new TargetEvent(515, tar));
					
					this.targets.updateTarget(tar);
				}
			}
		}
		
	}
	
	/**
	 * 更新指定设备的目标
	 * @param device 传入参数为要更新目标的设备对象
	 */
	public void syncTargets(DeviceBase2 device) {
		
		// Devices other than transmitters are ignored.
		if(device instanceof TransmitterDevice){
			
			TransmitterDevice txDevice = (TransmitterDevice)device;
			String id =txDevice.getId();

			for(DeviceTarget dev: this.targets.values()){
				if(dev.isBound()){
					// If the scan meets the transmitter's own bound target and the transmitter
					// still exists, the method returns, so unbound targets later in iteration
					// order are not cleared. If the transmitter no longer exists, that target is
					// removed and the scan continues.
					if(id.equals(dev.getId())){
						if(!this.confirmTransmitterExists(id)){
							this.removeTarget(dev.getId());
						}else{
							return;
						}
						
					}				
				}else{
					((TxMappedDevice)dev).clearTx(txDevice); 
					
				}
			}
			
			
		}
	}
 
	/**
	 * 为所有未绑定的目标尝试关联指定的发送端
	 */
	private void refreshBindings(TransmitterDevice device) {
		
		for(DeviceTarget dev: this.targets.values()){
			// Bound targets are skipped; each unbound one checks its stored transmitter id against
			// this device.
			if(!dev.isBound())((TxMappedDevice)dev).assignTxIfIdMatches(device);
		}
		
	}
	
	/**
	 * 注销发送端的管理状态，若设备在线则重新连接
	 * @param device 传输设备对象的引用
	 */
	TransmitterDevice  registerTransmitter(String sessionId, TransmitterDevice device){

		// The device is always unmanaged first; connectDevice is then called only for a powered-on
		// device.
		unmanageTransmitter(device, sessionId);
			if(device.isPowerOn()){
				connectDevice(device, 0);
			}
		return device;
	}
	
	/**
	 * 添加多个发送设备
	 * @param deviceIds 要添加的设备ID列表，每个设备ID之间用逗号分隔
	 * @return 只有一个设备时返回该设备，否则异步处理并返回null
	 */
	public  TransmitterDevice  addTransmitters(String sessionId, String deviceIds) {
		
		// Exactly one match is registered synchronously and returned. Two or more are handed to
		// dispatchToDevices with a BindTransmitterCallback and null is returned, and no match also
		// returns null.
		TransmitterDevice[] array = getTransmittersByIds(deviceIds.split(","));
		if(array.length ==1){
			return  registerTransmitter(sessionId,  array[0]);	
		}else if(array.length > 1){
			this.runGroupAction(array, new BindTransmitterCallback(this, sessionId),100);
		}
		
		return null;
		
	}
	
	
	/**
	 * 设置多个设备的参数，并为每个设备发送事件
	 * @param sessionId 客户会话ID
	 * @param deviceIds 要配置的设备ID列表，多个ID之间用逗号分隔
	 * @param filters 要设置的参数
	 * @return 返回操作结果代码
	 */
	public ResultCode setDeviceParameters(String sessionId, String deviceIds,QueryParams filters) {
		 
		// Each selected device gets an event for this session before any parameter is applied.
		DeviceBase2[] array = findDevicesByFilter(2147483643, deviceIds);
		for(int i = 0; i < array.length; i++){
			DeviceBase2 dev = array[i];
			 this.eventBus.enqueueForSession(new DeviceEvent(276, dev), sessionId);
		}

		return applyParamsAndRun(array, filters, sessionId);
	}

	private DeviceBase2[] findTargetsByIds(int filterFlags, String[] ids) {
		DeviceBase2[] list = null;
		// A zero flag skips filterDevices. When ids are present, ArrayUtils.addAll appends the id
		// matches to the filtered list, or copies them if that list is null. Flag 0 with no ids
		// returns null.
		if (filterFlags != 0) {
			list = selectDevices(filterFlags);
		}
		if (ids != null && ids.length > 0) {
			list = (DeviceBase2[])ArrayUtils.addAll(list, getDevicesByIds(ids));
		}
		return list;
	}

	private DeviceBase2[] findDevicesByFilter(int baseFlags, String deviceIds) {
		if (deviceIds == null) return null;
		DeviceBase2[] result = null;
		
		// "all", "managed" and "unmanaged" select by flags; "managed" sets bit 1 and clears bit 2,
		// "unmanaged" the reverse, and a baseFlags of 0 counts as every flag for them. Any other
		// string is a comma list of ids looked up with flag 0, so baseFlags is ignored; a null
		// string gives null.
		int scope = (baseFlags == 0) ? Integer.MAX_VALUE : baseFlags;
		if (deviceIds.equals("all")) {
			result = findTargetsByIds(scope, null);
		} else if (deviceIds.equals("managed")) {
			result = findTargetsByIds((scope | 1) & ~2, null);
		} else if (deviceIds.equals("unmanaged")) {
			result = findTargetsByIds((scope | 2) & ~1, null);
		} else {
			result = findTargetsByIds(0, deviceIds.split(","));
		}
		return result;
	}

	/**
	 * 根据指定条件过滤并返回目标设备数组
	 * @param filterMask 过滤器掩码，指定要应用的过滤条件
	 * @param clientId 与过滤条件相关的客户端ID
	 * @return 匹配条件的DeviceTarget数组，若无可用目标则返回null
	 */
	public DeviceTarget[] findTargetsByFilter(int filterMask, String clientId) {
		DeviceTarget[] targetList=null;
		// Bit 0x1000 takes candidates from getPcsForUser for clientId. Otherwise the full loaded
		// target list is used, and a load failure yields null.
		if((filterMask&0x1000)!=0){
			targetList = getPcsForUser(clientId);
					
		}else{
			try {
				targetList = (DeviceTarget[])this.targets.ensureLoaded();
			} catch (ServiceException e) {
				 e.printStackTrace();
				 return null;
			}
		}
		
		if(targetList==null)
			return null;
		
		// If neither 0x2000 nor 0x4000 is set, targets are not filtered by binding. Otherwise
		// 0x2000 keeps bound targets and its absence keeps unbound ones. E.g. 0x4000 gives b =
		// false, so only unbound targets stay, while 0x6000 acts like 0x2000.
		if((filterMask&0x6000)==0)
			return targetList;
		
		DeviceTarget[] array = new DeviceTarget[targetList.length];
		int index = 0;
		boolean b = ((filterMask&0x2000)!=0);
		for(DeviceTarget tar: targetList){
			if(tar.isBound() ==  b){
				array[index++] = tar;
			}
		}
		return Arrays.copyOf(array, index);
	}

	/**
	 * 根据指定的条件和标识符从目标对象中过滤出符合要求的目标对象数组
	 * @param filterMask 过滤条件的掩码
	 * @param targetIds 要检查的目标对象ID数组
	 * @param clientId 可选的客户端ID，用于筛选特定客户端的目标对象（可能为null）
	 * @return 满足过滤条件且匹配目标对象ID的DeviceTarget数组，如果没有找到满足条件的目标则返回空数组
	 */
	public DeviceTarget[] findTargetsByIdsAndFilter(int filterMask,String[] targetIds, String clientId) {
		DeviceTarget[] array = findTargetsByFilter(filterMask, clientId);
		List<DeviceTarget> vector = new ArrayList<DeviceTarget>();
		// Matching targets keep the order of the filtered list, not of targetIds; a duplicate id
		// in targetIds adds nothing extra.
		for(DeviceTarget tar: array){
			if(ArrayUtils.contains(targetIds, tar.getId())){
				vector.add(tar);
			}
		}
		return vector.toArray(new DeviceTarget[0]);
	}
 

	private DeviceTarget[] findTargetsByFilterAndScope(int baseFlags, String deviceIds, String clientId) {
		if (deviceIds == null) return null;
		DeviceTarget[] result = null;
		
		// "bound" and "unbound" add 0x2000 or 0x4000 to baseFlags; other strings are split on
		// commas and matched after applying baseFlags alone.
		if (deviceIds.equals("all")) {
			result = findTargetsByFilter(baseFlags, clientId);
		} else if (deviceIds.equals("bound")) {
			result = findTargetsByFilter(baseFlags | 0x2000, clientId);
		} else if (deviceIds.equals("unbound")) {
			result = findTargetsByFilter(baseFlags | 0x4000, clientId);
		} else {
			result = findTargetsByIdsAndFilter(baseFlags, deviceIds.split(","), clientId);
		}
		return result;
	}

	/**
	 * 按客户端账号范围查找目标设备
	 * @param deviceIds 目标选择条件（all、bound、unbound或逗号分隔的ID）
	 * @param clientId 客户端ID
	 */
	private DeviceTarget[] findBoundTargets(String deviceIds,  String clientId) {
		// 4096 is 0x1000, so candidates come from getPcsForUser(clientId) before the scope filter.
		return findTargetsByFilterAndScope(4096, deviceIds, clientId);
	}
	
	private DeviceTarget[] findUnboundTargets(String deviceIds,  String clientId) {
		// Mask 0 starts from the whole target list.
		return findTargetsByFilterAndScope(0, deviceIds, clientId);
	}

	/**
	 * 设置所选设备的参数
	 * @param sessionId 会话标识符
	 * @param param 设备选择条件（all、managed、unmanaged或逗号分隔的ID）
	 * @return 返回一个表示操作结果的ResultCode
	 */
	public ResultCode setDevicesParameters(String sessionId, String param, QueryParams params) {
		
		// "managed" and "unmanaged" start from every flag; an id list is looked up directly.
		return applyParamsAndRun(findDevicesByFilter(0, param), params, sessionId);
	}
	
	/**
	 * 应用一组查询参数到给定的设备数组中
	 */
	private ResultCode applyParamsToAll(DeviceBase2[] array, QueryParams params) {
		
		// isManaged records whether any managed property was touched; the linkCNID branch does not
		// set it.
		boolean isManaged = false;
		
		String accountId = this.currentAccount.getId();
		
		// Keys are handled in PROPERTY_NAMES_D order. Each key is applied to every device before
		// the next one, then removed from params, so later steps see only the keys left over.
		for(int i = 0; i < DeviceBase2.PROPERTY_NAMES_D.length; i++){
			String s = DeviceBase2.PROPERTY_NAMES_D[i];
			String v = params.get(s);
			if(params.containsKey(s)){

				for(int j=0; j<array.length;j++){
					DeviceBase2 dev = array[j];
					if(dev == null)continue;
					
					if(s.equalsIgnoreCase("location")){
						
						// location is resolved through getAccountId; an empty result falls back to
						// the current account's id.
						String id = getAccountId(v);
						if(!StringUtil.isEmpty(id)){
							dev.setLocationId(id);
						}else{
							dev.setLocationId(accountId);
						
						}
						isManaged = true;
					}else if(s.equalsIgnoreCase("locationId")){
						IntStringDevice loc = null;
						// An empty value, "-1" or "0" means the current account. Any other value
						// must name an existing account, or PARAMETERS_ERROR is returned at once;
						// devices earlier in the array stay changed and the key stays in params.
						if((StringUtil.isEmpty(v)||"-1".equals(v))|| "0".equals(v) ){
							dev.setLocationId(accountId);
						}else{
							loc =   this.getAccountById(null, v);
							if(loc != null){
								dev.setLocationId(v);
							}else{
								return ResultCode.PARAMETERS_ERROR;
							}
						}
						isManaged = true;
					}else if(s.equalsIgnoreCase("loginRequired")){
						if(dev instanceof RxDevice){
							((RxDevice)dev).setLoginRequired("1".equals(v));
						}
						isManaged = true;
					}else if(s.equalsIgnoreCase("perm")){
						if(dev instanceof RxDevice){
							if(v!=null){
								// A value that fails Byte.parseByte, such as "300", leaves b at 0,
								// so the receiver gets permission 0; a null value leaves the
								// permission untouched.
								byte b = 0x00;
								try{
									b = Byte.parseByte(v);
								}catch(Throwable t){}
								((RxDevice)dev).setPerm(b);
							}
						}
						isManaged = true;
					}else if(s.equalsIgnoreCase("rfIdOption")){
						// A non-numeric value makes Integer.parseInt throw NumberFormatException
						// out of this method; the same holds for alarmEffect.
						if(dev instanceof TransmitterDevice){
							if(v!=null){

								((TransmitterDevice)dev).setRfIdOption(Integer.parseInt(v));
							}
						}
						isManaged = true;
						
					}else if(s.equalsIgnoreCase("alarmEffect")){
						if(v!=null){

							dev.setAlarmEffect(Integer.parseInt(v));
						}
							
						isManaged = true;
						
					}else if(s.equalsIgnoreCase("linkCNID")&&dev instanceof TransmitterDevice){
						// For transmitters, linkCNID is passed straight to the VmManager and
						// does not count as a managed change.
						ServerMain.getVmManager().updateLinkTxId(v, "linkTxID", dev.getId());
					}
					 
				}	
				params.remove(s);
			}
		}
		
		// Managed settings are applied at once when no other keys remain or the device is offline;
		// otherwise the device is only marked dirty.
		if(isManaged){
			for(int j=0; j<array.length;j++){
				DeviceBase2 dev = array[j];
				if(dev == null)continue;
				if(params.size()== 0 || !dev.isPowerOn())
					saveDevice(dev);
				else
					dev.setDirty(true);
			}
		}
		return ResultCode.SUCCESS;
	
	}

	 
	/**
	 * 按标志和ID对设备执行参数设置动作
	 * @param sessionId 会话标识符
	 * @return 动作执行的结果码
	 */
	public ResultCode setParametersByIds(short flags, String[] ids, String sessionId, String params) {
		// Runs a WritePropertyCallback bound to this session over the devices chosen by flags and ids.
		WritePropertyCallback action = new WritePropertyCallback(this, params);
		return runAction(action, flags, ids);
	}
	
	private ResultCode applyParamsAndRun(DeviceBase2[] array, QueryParams params, String sessionId) {
		// A null or empty selection returns NOTHING_TO_DO without touching params.
		if(array==null || array.length ==0)
			return ResultCode.NOTHING_TO_DO;
		
		
		// A single device goes through applyParamsToDevice, which can report DEVICE_IS_OFFLINE.
		if(array.length ==1){
			return applyParamsToDevice(array[0], params);
			
		}
		// PowerOnAction receives params after applyParamsToAll has removed the managed keys, so
		// the batch action carries only the remaining ones.
		ResultCode rc = applyParamsToAll(array, params);
		if (rc != ResultCode.SUCCESS)
			return rc;
		 PowerOnAction action = new PowerOnAction(this, params);
		 return runAction(action, array);
	
	}
	

	/**
	 * 按标志和ID查找设备并应用参数
	 */
	public  ResultCode applyParametersByIds(short flags, String[] ids, QueryParams params,  String sessionId ) {
		
		// The short flags widen to int; flag 0 means only ids are used.
		return applyParamsAndRun(findTargetsByIds(flags, ids),  params, sessionId);
	}
 
	/**
	 * 应用一组查询参数到一个目标设备并执行相应的操作
	 * @param target 目标设备对象
	 * @param params 包含要应用于目标设备的参数的查询参数对象
	 * @return 操作结果代码
	 */
	public ResultCode applyParamsToDevice(DeviceBase2 target,QueryParams params) {

		if(target == null){
			return ResultCode.DEVICE_NOT_FOUND;
		}
	
		ResultCode retVal = applyParamsToAll(new DeviceBase2[]{target}, params);
		
		// Keys left after the managed ones are stripped must be sent to the device. An offline
		// device then yields DEVICE_IS_OFFLINE although the managed part was already applied, and
		// an online one returns the result of applyParams instead of the local one.
		if(params.size() > 0){
			if(!target.isPowerOn()){
				return	ResultCode.DEVICE_IS_OFFLINE;
			}
			retVal = target.writeProperties(params);
		}
		return retVal;
	}

	public  boolean containsId(String rxId, String[] array) {

		boolean b = false;
		// A null array yields false; otherwise a linear scan stops at the first equal id.
		if(array!=null){
			for(String id: array){
				if(id.equals(rxId))
					return true;
			}
		}
		return b;
	}
	
	public int clientCount(){
		// Counts every receiver in the managed list, whatever its power state.
		return this.receivers.size();
	}
 

	public RxDevice[] findClients(boolean power, boolean filterGroups) throws ServiceException {
		RxDevice[] array = (RxDevice[])this.receivers.ensureLoaded();
		
		if(array == null){
			return null;
		}
		
		RxDevice[] returnList = new RxDevice[array.length];
		int index = 0;
		String[] idsInGroups = null;
		if(filterGroups){
			
			
			// The first column of each row is taken as a receiver id to hide. With no rows,
			// idsInGroups stays null and containsId excludes nothing.
			ArrayList vec = this.store.listRxGroupMemberRows();
			
			int len2 = vec.size();
			if(len2 >0){
				idsInGroups = new String[len2];
				for(int i=0;i < len2;i++){
					Object[] datas = (Object[])vec.get(i);
					String rxId =(String) datas[0];
					idsInGroups[i] = rxId;  
				}
			}
		}
		
		String id;
		for(RxDevice dev: array ){
			if(power){
				if(!dev.isPowerOn()){
					continue;
				}
			}
			
			if(filterGroups){
				id = dev.getId();
				if(this.containsId(id, idsInGroups))
					continue;			
			}
			// returnList is sized for the worst case and trimmed to the kept count on return.
			returnList[index ++] = dev;
		}
		
		return Arrays.copyOf(returnList, index);
		
	}
 
	private RxDevice[] findClientsForUser(String sessionId, boolean power, boolean filterGroups) throws ServiceException {
		RxDevice[] array = findClients(power, filterGroups);
		if(array== null)
			return null;
		 
		// A session with no logged-in user gives null even though the clients were loaded.
		User user = this.sessionManager.getLoginUserBySessionId(sessionId);
		if(user == null)
			return null;
		
		// 非管理员时排除无权限的接收端
		if(!user.isAdmin()){
			ArrayList<RxDevice> vector =  new ArrayList<RxDevice>(Arrays.asList(array));
			// Only a receiver whose permission entry is exactly 0 is removed; receivers missing
			// from the permission map stay in the result.
			for(Map.Entry<String, RowColumn> map: this.permissions.getEffectiveData(user.getId()).getRxPermData().getPermPairs().entrySet()){
				String rxId = map.getKey();
				int perm = map.getValue().getPermission();
				if(perm == 0){
					RxDevice device = findReceiver(rxId);
					if(device != null)
						vector.remove(device);
				}
			}
			// The array is rebuilt only when something was removed.
			if(vector.size() != array.length){
				array = new RxDevice[vector.size()];
				vector.toArray(array);
			}
		}
		return array;
	}

	/**
	 * 检查指定组的成员ID是否全部属于给定列表
	 *
	 * @param group 需要检查的组对象
	 * @param rxIds 接收端ID列表
	 * @return 组有成员且全部在列表中则返回true，否则返回false
	 */
	private boolean allMembersIn(RxGroup group, ArrayList<String> rxIds) {
		boolean b = true;
		String[] array = group.getMemberIds();
		// A group with no members counts as not contained. The loop does not stop early; e.g.
		// members A, B with list [A] clears b on B and returns false.
		if(array == null || array.length ==0)
			b = false;
		else{
			for(String id: array){
				if(!rxIds.contains(id)){
					b = false;
				}
			}
		}
		return b;
	}

	private boolean containsAnyReceiver(RxGroup group, ArrayList<String> rxIds) {
		for (String id : group.getMemberIds()) {
			if (rxIds.contains(id))
				return true;
		}
		return false;
	}

	/**
	 * 检查视频墙的所有非空接收端ID是否都在给定列表中
	 * @param device 视频墙设备实例
	 * @param vector 接收端ID列表
	 * @return 列表非空、视频墙有接收端且全部在列表中则返回true，否则为false
	 */
	private boolean allWallRxIn(Device device, ArrayList<String> vector){
		
		if(vector == null || vector.size() == 0 )
			return false;
		
		boolean b = true;
		String[] array = device.getVideoWallRxIds();
		// Slots that StringUtil.isEmpty reports as empty are skipped, so only filled slots must be
		// in the list.
		if(array == null || array.length ==0)
			b = false;
		else{
			for(String id: array){
				if(!StringUtil.isEmpty(id) && !vector.contains(id)){
					b = false;
				}
			}
		}
		return b;
	}

	/**
	 * 查找当前用户可见的接收端
	 * 非管理员时排除成员不完全在其权限内的组及视频墙所含的接收端
	 * @param sessionId 用户的会话标识符，用于验证权限
	 * @param online 是否仅返回在线的设备
	 */
	public  RxDevice[]  findVisibleClients(String sessionId, boolean online, boolean filterGroups) throws ServiceException {
		// Starts from the power- and group-filtered view already reduced by per-receiver
		// permissions.
		RxDevice[] array = findClientsForUser(sessionId,online,  filterGroups);
		if(array== null)
			return null;
		 
		User user = this.sessionManager.getLoginUserBySessionId(sessionId);
		if(user == null)
			return null;
		
		if(!user.isAdmin()){
			// 组或视频墙的接收端未全部在用户权限内时，排除其所有接收端
			ArrayList<String> permRxs = new  ArrayList<String>();
			// The permitted set is fetched again without power or group filtering, so an offline
			// permitted member still counts when a group or wall is judged.
			RxDevice[] permDevs = findClientsForUser(sessionId,false,  false);
			for(RxDevice dev: permDevs){
				permRxs.add(dev.getId());
			}
			
			ArrayList<RxDevice> vector =  new ArrayList<RxDevice>(Arrays.asList(array));
			String[] values;
			
			RxGroup[] groups = getDeviceGroups();
			if(groups!= null){
				for(RxGroup group: groups){
					// If any member is outside the permitted set, all members are hidden,
					// permitted ones included; e.g. group {A, B} with only A permitted hides A.
					if(!allMembersIn(group, permRxs)){
						 values = group.getMemberIds();
						if(values !=null){
							for(String id: values){
								RxDevice device = this.findReceiver(id);
								if(device != null)
									vector.remove(device);
							}
						}
		
					}
					
				}
			}
			
			// Walls follow the same all-or-nothing rule, but only entries flagged isVideoWall are
			// checked, and empty slots are skipped.
			Device[] videoWalls = (Device[])this.videoWalls.ensureLoaded();
			if(videoWalls!= null){
				for(Device wall: videoWalls){
					if(wall.isVideoWall()){
						 if(!allWallRxIn(wall, permRxs)){
							 values = wall.getVideoWallRxIds();
							 if(values !=null){
								for(String id: values){
									if(id == null || id.isEmpty())
										continue;
									RxDevice device = this.findReceiver(id);
									if(device != null)
										vector.remove(device);
								}
							 }
						 }
					}
				}
			}

			if(vector.size() != array.length){
				array = new RxDevice[vector.size()];
				vector.toArray(array);
			}
		}
		return array;
	}
	 

 
	/**
	 * 查找可参与给定接收端当前连接的在线接收端
	 * 启用检查时，只保留属于视频墙或对所连接目标具有相应权限的接收端
	 * @param sessionId 用于查找连接的会话标识符
	 * @param device 正在连接的接收设备
	 */
	public  RxDevice[]  findConnectingPeers(String sessionId, RxDevice device) {
		
		 RxDevice[] array = null;
		// Returns null unless the device has a current connection.
		if(device != null && device.getConnecting() != null){
			
			try {
				array = findVisibleClients(sessionId, true,  false);
				boolean b1 = ServerMain.getGlobalSettings().isConnectCheckEnabled();
				// With the global connect check off, the visible online list is returned
				// unfiltered.
				if(array!=null  && b1){
					byte b = device.getConnecting().getMode();
					 String sTargetId = device.getConnecting().getTargetId();
					 
					 RxDevice[] array2 = new RxDevice[array.length];
					 int index = 0;
					 int perm = 0;
					 for(RxDevice dev: array){
						 // Receivers that belong to a video wall skip the login and permission
						 // test.
						 Device w = this.findVideoWall(dev.getId());
						 if(w != null){
							 array2[index++] = dev;
							 continue;
						 }
						 
						 if(!dev.isLogined())
							 continue;
						 
						 perm = (getSessionPerm(dev.getSessionId(), sTargetId));
	
						 // The session permission must share a bit with the connection mode; e.g.
						 // mode 0x02 with perm 0x03 keeps the receiver, and perm 0x01 drops it.
						 if((perm &b) !=0){
							 array2[index++] = dev;
						 }
					 }
					 array =  Arrays.copyOf(array2, index);
				}
				
				
			} catch (ServiceException e) {
				 // A ServiceException from findVisibleClients leaves array null.
				 e.printStackTrace();
			}
			
			
		}
		return array;
	}

	/**
	 * 查找指定会话用户有权限的在线接收端
	 *
	 * @param sessionId 会话标识符
	 * @return 找到的RxDevice对象数组，如果没有找到或出现错误则为null
	 */
	public  RxDevice[] findClientsSafe(String sessionId) {
		RxDevice[] array = null;
		try {
			// Online receivers only, with no group filtering; a load failure is logged and null is
			// returned.
			array = findClientsForUser(sessionId, true, false);
		} catch (ServiceException e) {
			 e.printStackTrace();
		}
		return array;
		 
	}
	

	 
	/**
	 * 返回所有需要登录的接收端
	 */
	public RxDevice[] findLoginRequiredClients() {

		RxDevice[] array2  = null;
		Collection<RxDevice> list = this.receivers.values();
		// Sized to the list size at this moment and trimmed after the scan.
		array2 = new RxDevice[list.size()];
		int index = 0;
		for(RxDevice v: list){
				if(v.isLoginRequired()){
					array2[index] =  v;
					index ++;
				}
		}
		return Arrays.copyOf(array2, index);
	}

	/**
	 * 返回所有不需要登录的接收端
	 */
	 
	public RxDevice[] findNonLoginRequiredClients() {
		RxDevice[] array2  = null;
		Collection list = this.receivers.values();
		array2 = new RxDevice[list.size()];
		int index = 0;
		for(Object v: list){
			RxDevice de = (RxDevice)v;
			// Keeps exactly the receivers findLoginRequiredClients leaves out, taken from the same
			// list.
			if(!de.isLoginRequired()){
				array2[index] =  (RxDevice)v;
				index ++;
			}
		}
		return Arrays.copyOf(array2, index);
	}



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
	 * Tries three sources in order: the receiver list, the unmanagedDevices map (only if that entry is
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
		DeviceBase2 device = unmanagedDevices.get(rxId);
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
			rx.refreshPropertiesIfStale();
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
			rx.refreshPropertiesIfStale();
		}
		result.rx = rx;
		try {
			result.perm = permissions.loadRecordJ(rxId);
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
	
	RxDevice attachReceiver(String sid, RxDevice rx) {
		// Same steps as registerTransmitter: the receiver leaves the managed list for the
		// session first, then only a powered receiver is sent mode 0.
		unmanageReceiver(rx, sid);
		if (rx.isPowerOn()) {
			connectDevice(rx, 0);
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
			runGroupAction(rxList, new DeviceActionHandler(this,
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
		ResultCode result = applyParamsAndRun(targets, params, sessionId);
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
			return new SourceRef(sendToReceiver(props, receiverId, fragmentId, toWallId, gridId, rxTitleMode));
		}
		// Receivers without multi-room support are tried as a display target first. Only if none
		// is found does the access check against accessible targets apply.
		DisplayTarget sink = findDeviceInfo(receiverId);
		if (sink != null) {
			OperationSet op = sink.createOperation(fragmentId, mode, modeValue);
			return routeVideoWallChecked(props, sink.device.getId(), op);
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
		syncTargets(sid, allTargets, true);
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
			info.perm = (permissions.loadRecord(targetId));
		}
		return info;
	}

	public PermissionRecord getPermission(String sid, String targetId)
			throws ServiceException {
		return (permissions.loadRecord(targetId));
	}

	public FullPermissions getTargetPermission(String sid, String targetId)
			throws ServiceException {
		// Returns null for an unknown target instead of a permission record with no target.
		DeviceTarget target = targets.getById(targetId);
		if (target == null)
			return null;
		return (new FullPermissions(target, (permissions.loadRecord(targetId))));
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
					.loadRecord(sink.getId()))));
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
				permissions.setRecord(target.getId(), new PermissionRecord(perm));
			} catch (ServiceException e) {
				e.printStackTrace();
			}
		}
		// Sessions are disconnected once after all entries are applied, and the result is always
		// SUCCESS.
		disconnectSessions(false);
		return ResultCode.SUCCESS;
	}

	public String[] getTargetGroupIds(String sessionId, String targetId) {
		// Hands the raw id string straight to targets.loadGroupIds and returns what it yields.
		return targets.loadGroupIds(targetId);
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
				tx.refreshPropertiesIfStale();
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
		DeviceTarget target = this.targets.takeById(id);
		// This event is queued without a session, unlike the one queued in removeTargets.
		if (target != null)
			this.eventBus.enqueue(new TargetEvent(514, target));
		return target;
	}

	public DeviceTarget removeTargets(String sessionId, String ids) throws DeviceException {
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
				throw new DeviceException(ResultCode.DEVICE_NOT_FOUND);
			if (target.isBound()){
				throw new DeviceException(ResultCode.BOUND_TARGET_NO_REMOVE);
			}
			target = targets.takeById(targetId);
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
					if (w1.getType() == type && allWallRxIn(w1, receiverIds))
						result[count++] = w1;
				}
				return Arrays.copyOf(result, count);
			case 0:
				for (Device w1 : devices) {
					if (w1.getType() == 2 && allWallRxIn(w1, receiverIds))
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
			PresetPermData permList = permissions.getPresetPerm(u.getId());
			ArrayList<String> receiverIds = new ArrayList<String>();
			RxDevice[] clients = findClientsForUser(sessionId, false, false);
			for (RxDevice client : clients) {
				receiverIds.add(client.getId());
			}
			switch (type) {
			case 2:
				for (Device w1 : devices)
					if (w1.getType() == type && allWallRxIn(w1, receiverIds))
						result[count++] = w1;
				break;
			case 1:
				for (Device w1 : devices) {
					if (w1.getType() == type) {
						if (w1.getType() == 1) {
							ActionLevel perm = null;
							if (permList != null) {
								perm = permList.getLevel(w1.getId());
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
							perm = permList.getLevel(w1.getId());
						}
						if (perm == null || perm.isDenied()) {
							continue;
						}
					} else if (w1.getType() != 2 || !allWallRxIn(w1, receiverIds))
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
			details.perm = permissions.getFilterData(videoWallId);
		} catch (ServiceException e) {
			e.printStackTrace();
		}
		// The schedule lookup runs even when the permission lookup failed.
		details.schedule = scheduleManager.findSchedules(videoWallId, sessionId);
		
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
			disconnectReceivers(sessionId, wallIds);
			try {
				applyReceiverPermissions(wallIds, (byte) 1, new PermissionSet());
			} catch (ManagerException e) {
				// permission update failures do not undo the new preset
			}
		}
		if(requestDispatcher != null && videoWall.isConnected()){
			requestDispatcher.notifyDevices(videoWall);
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
		if(oldDevice != null && requestDispatcher != null && oldDevice.isConnected()){
			requestDispatcher.releaseRequest(oldDevice);
		}
		Device newDevice;
		synchronized (videoWalls) {
			newDevice = videoWalls.replaceItem(videoWall);
		}
		eventBus.enqueueForSession(new PresetEvent(0x0803, newDevice), sessionId);
		linkVideoWalls();
		if (oldDevice != null && oldDevice.isVideoWall()) {
			disconnectReceivers(sessionId, oldDevice.getVideoWallRxIds());
			FullPermissions perm = null;
			// The permission is read from the old wall's first receiver before the new receivers
			// get it. With no such receiver, a default FullPermissions is used.
			RxDevice mainRx = findReceiver(oldDevice.getVideoWallFirstRxId());
			if (mainRx != null)
				perm = getFullPermissionsFor(sessionId, mainRx.getId());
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
			disconnectReceivers(sessionId, rxIds);
			if(disconnectDevices)
				clearStaleWallItems(newDevice, oldDevice);
			try {
				applyReceiverPermissions(rxIds, perm.getPerm(), perm);
			} catch (ManagerException e) {
				// permission update failures do not undo the saved preset
			}
			if(requestDispatcher != null && newDevice.isConnected()){
				requestDispatcher.notifyDevices(newDevice);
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
		Map<String, BaseEntity> presetsMap = deletedVideoWall.getBoundPresetMap();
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
					if (!deletedVideoWall.isCompatibleLayout(changedWall, item.getLayoutOperation()))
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
			if(removed != null && requestDispatcher != null && removed.isConnected()){
				requestDispatcher.releaseRequest(removed);
			}
			eventBus.enqueueForSession(new PresetEvent(2050, removed), sessionId);
		}
		// Links are rebuilt even when nothing was removed.
		linkVideoWalls();
		if (removed != null && removed.isVideoWall()) {
			// Receivers of a removed wall are reconnected, then items in other presets that
			// referred to it are cleared.
			disconnectReceivers(sessionId, removed.getVideoWallRxIds());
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
			DeviceConfig group = ServerMain.getVmManager().getVm(targetId);
			if (group != null) {
				operDevice = group;
			} else if (DeviceConfig.isLinkId(targetId)) {
				String txId = DeviceConfig.toBaseId(targetId);
				TransmitterDevice tx = findTransmitter(txId);
				if (tx != null) {
					return ServerMain.getVmManager().vmFromDevice(tx);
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
								linkGroup = ServerMain.getVmManager().getVm(linkCnId);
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
            Perm perm = permissions.getEffectivePerm(user.getId(), targetId);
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
	
	public void notifyResult(Device parent, String id, String op, ResultCode status) {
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
					videoWalls.replaceItem(device);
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
		String sessionId = scheduleManager.getSchedulerSessionId(schedule);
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
			ActionLevel level = permissions.checkAccessLevel(userName, device.getId());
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
			ActionLevel level = permissions.checkRoleAccess(userName, device.getId());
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
						Perm p1 = permissions.getEffectivePerm(userName, target.getId());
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
        DeviceProperties property2 = property.copy();
        property2.setAccessMode(mode);
        ResultCode result = this.applyPreset(property2, device, operations);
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


	public static int state = 0;
	public static final Byte BYTE_1 = (byte) 1;
	public static final Byte BYTE_2 = (byte) 2;
	public static final Byte BYTE_16 = (byte) 16;
	public static final Byte BYTE_17 = (byte) 17;
	public static final Byte BYTE_18 = (byte) 18;
	public static final Byte BYTE_32 = (byte) 32;
	public static final String ZERO_ID = "0000000000000000";
	public static final int FLAG_8 = 8;
	public static final int FLAG_64 = 64;
	public static final int FLAG_128 = 128;
	public static final int FLAG_256 = 256;
	public static final int FLAG_512 = 512;
	public static final int MASK_48 = 48;
	public static final int MASK_768 = 768;
	/**
	 * Equals the bitwise complement of MASK_15 (~15 is -16), so ANDing a value with it clears the
	 * low four bits and keeps the rest.
	 */
	public static final int MASK_NOT_15 = -16;
	public static final int NINE = 9;
	/**
	 * Equals Integer.MAX_VALUE, with every bit but the sign bit set; each ALL_EXCEPT_n below is
	 * this value minus n, which clears the bits of n, e.g. ALL_EXCEPT_10 = 2147483647 - 10 =
	 * 2147483637 clears bits 2 and 8.
	 */
	public static final int ALL_FLAGS = 2147483647;
	public static final int ALL_EXCEPT_4 = 2147483643;
	public static final int ALL_EXCEPT_512 = 2147483135;
	public static final int ALL_EXCEPT_2 = 2147483645;
	public static final int ALL_EXCEPT_1 = 2147483646;
	public static final int ALL_EXCEPT_10 = 2147483637;
	public static final int ALL_EXCEPT_6 = 2147483641;
	public static final int ALL_EXCEPT_9 = 2147483638;

	/**
	 * A perm byte of 0xFF means "no per-device byte"; only a FullPermissions spec can supply
	 * another value, so for any other PermissionSpec the targets keep their stored byte and only
	 * the permission record is written. When a byte is given, each target is updated in the list
	 * and a code 515 TargetEvent is published for exUserid.
	 */
	public ResultCode setDeviceParameters(String exUserid, String exSessionId, PermissionSpec perm) {
		DeviceTarget[] tlist = this.findUnboundTargets(exSessionId, exUserid);
		byte byPerm = (byte) 0xFF;
		if (perm instanceof FullPermissions)
			byPerm = ((FullPermissions) perm).getPerm();
		for (DeviceTarget d : tlist) {
			if (byPerm != (byte) 0xFF) {
				d.setPerm(byPerm);
				// The event carries the object returned by update, not the local d.
				DeviceTarget d2 = (DeviceTarget) this.targets.updateTarget(d);
				eventBus.enqueueForSession(new TargetEvent(515, d2), exUserid);
			}
			// The permission record is written for every target, whether or not the byte changed.
			this.permissions.setRecord(d.getId(), new PermissionRecord(perm));
		}
		return ResultCode.SUCCESS;
	}

	public ResultCode assignTargets(String exUserid, String exSessionId, String[] devIds) throws ServiceException {
		this.targets.setTargetGroupIds(exSessionId, devIds);
		return ResultCode.SUCCESS;
	}

	// ------------------------------------------------------------------------
	// --- device groups
	// ------------------------------------------------------------------------

	private RxGroup[] getAllGroups() {
		// A ServiceException from the reload or from getAll yields null, and callers either check
		// for null or ignore the result.
		try {
			if (!ServerMain.isSelfWorking()) {
				this.rxGroups.loadItems(this.rxGroups.loadAll());
			}
			return (RxGroup[]) this.rxGroups.getAll();
		} catch (ServiceException ex) {
		}
		return null;
	}
	
	// Deletes the group and returns true when it has fewer than two members;
	// otherwise drops blank member ids and returns false.
	private boolean pruneGroup(RxGroup group) {
		// head is the count the group reports; when it differs from the id array length, the array
		// is compacted into one of exactly head entries, e.g. ids {"a","","b"} with a count of 2
		// become {"a","b"}.
		int head = group.getMemberCount();
		if (head < 2) {	// too few members, delete group
			// Passes a null session, which removeGroup forwards to connectPoweredReceivers.
			this.removeGroup(null, group.getId());
			return true;
		} else {
			int count = 0;
			String[] mbrIds = group.getMemberIds();
			// device may be deleted from group, remove empty member
			if (head != mbrIds.length) {
				String[] arr2 = new String[head];
				for(int i=0; i<mbrIds.length; i++){
					if (StringUtils.isNotBlank(mbrIds[i])) {
						arr2[count]	= mbrIds[i];
						count++;
					}
				}
				group.setMemberIds(arr2);
			}
			return false;
		}
	}

	/**
	 * The group leaves the list before anything else happens, then it is detached from the
	 * dispatcher, its powered members are reconnected, and the stored row is deleted; event 289 is
	 * published and the group returned only when removeRxGroup returns zero or more, otherwise the
	 * result is null while the group stays removed from the list.
	 */
	public RxGroup removeGroup(String exSessionId, String id) {
		RxGroup group = (RxGroup) this.rxGroups.remove(id);
		if (group != null) {
			if (this.requestDispatcher != null)
				this.requestDispatcher.releaseRequest(group);

			this.disconnectReceivers(exSessionId, group.getMemberIds());
			if (this.store.removeRxGroup(id) >= 0) {
	
				this.eventBus.enqueue(new RGroupEvent(289, group));
				return group;
			}
		}
		return null;
	}

	/**
	 * Routes one receiver to the dispatcher: a boundless group that holds it comes first, then a
	 * video wall with boundless switching enabled, and otherwise the receiver is handled on its
	 * own.
	 */
	public void updateDevice(RxDevice rx) {
		if (this.requestDispatcher == null)
			return;
			
		try {
			// Type 2 selects findGroupByMemberActive, so only boundless groups are matched here.
			RxGroup group = findGroup(rx.getId(), 2);
			if ( group != null)
				this.requestDispatcher.notifyMatchingDevice(group, rx);
			else {
				Device videoWall = findVideoWall(rx.getId());
				if (videoWall != null && videoWall.isBoundlessSwitchEnabled())
					this.requestDispatcher.notifyMatchingDevice(videoWall, rx);
				else
					this.requestDispatcher.resetDevice(rx);
			}
		} catch (ServiceException ex) {
			ex.printStackTrace();
		}
	}
	

	
	/**
	 * Only receivers that are both powered on and managed are routed.
	 */
	public void updateAllDevices() {
		for (RxDevice rx : this.receivers.values()) {
			if (rx.isPowerOn() && rx.isManaged())
				updateDevice(rx);
		}
	}

	public RxGroup[] getDeviceGroups() {
		return this.getAllGroups();
	}
	
	/**
	 * Admins get every loaded group; other users get only groups that hold at least one receiver
	 * that findClientsForUser returns for this session. Null means the groups could not be loaded
	 * or the session has no user.
	 */
	public RxGroup[] getGroupsForUser(String exSessionId) throws ServiceException {
		RxGroup[] grpArr = this.getDeviceGroups();
		if (grpArr == null)
			return null;
		User u = this.sessionManager.getLoginUserBySessionId(exSessionId);
		if (u == null)
			return null;
		if (!u.isAdmin()) {
			ArrayList<RxGroup> lst1 = new ArrayList<RxGroup>(Arrays.asList(grpArr));
			ArrayList<RxGroup> lst2 = new ArrayList<RxGroup>();
			// populate user receiver ids
			RxDevice[] rxArr =  this.findClientsForUser(exSessionId, false, false);
			ArrayList<String> rxIds = new ArrayList<String>();
			for (RxDevice rx : rxArr)
				rxIds.add(rx.getId());
			for (RxGroup grp : lst1) {
				if (this.containsAnyReceiver(grp, rxIds))
					lst2.add(grp);
			}
			// A new array is built only when filtering dropped at least one group; otherwise the
			// loaded array is returned as it is.
			if (lst2.size() != grpArr.length) {	// copy to new array
				RxGroup[] arr2 = new RxGroup[lst2.size()];
				lst2.toArray(arr2);
				grpArr = arr2;
			}
		}
		return grpArr;
	}
	

	/**
	 * Returns the first entry in videoWalls that is a video wall and contains the receiver; null
	 * entries are skipped and a null id returns null.
	 */
	private Device findVideoWall(String clientId) {
		if (clientId == null)
			return null;
		for (Device vw : this.videoWalls.values()) {
			if (vw == null || !vw.isVideoWall())
				continue;
			if (vw.containsRxId(clientId))
				return vw;
		}
		return null;
	}
	
	/**
	 * -1 matches neither special type in findGroup, so any group listing the member qualifies.
	 */
	private RxGroup findGroupByMember(String memberName) {
		return this.findGroup(memberName, -1);
	}

	/**
	 * nType 1 and 2 hand off to the typed and boundless searches; any other value returns the
	 * first loaded group, in list order, whose member ids include memberName.
	 */
	private RxGroup findGroup(String memberName, int nType) {
		if (memberName == null)
			return null;
		if (nType == 1)
			return this.findGroupByMemberTyped(memberName);
		if (nType == 2)
			return this.findGroupByMemberActive(memberName);
		
		RxGroup[] grps = this.getAllGroups();
		if (grps != null) {
			for (RxGroup grp2 : grps) {
				if (grp2 == null)
					continue;
				String[] mbrs = grp2.getMemberIds();
				for (String mbr : mbrs) {
					if (memberName.equals(mbr))
						return grp2;
				}
			}
		}
		return null;
	}

	/**
	 * Only groups whose type has bit 1 set qualify; when the member is found in a group without
	 * that bit, the inner loop breaks and the search moves on to the next group.
	 */
	private RxGroup findGroupByMemberTyped (String memberName) {
		RxGroup[] grps = this.getAllGroups();
		if (grps != null) {
			for (RxGroup grp2 : grps) {
				if (grp2 == null)
					continue;
				String[] mbrs = grp2.getMemberIds();
				for (String mbr : mbrs) {
					if (memberName.equals(mbr)) {
						if ((grp2.getType() & 1) != 0)
							return grp2;
						else
							break;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Same scan as findGroupByMemberTyped, but the test is isBoundless instead of the type bit.
	 */
	private RxGroup findGroupByMemberActive (String memberName) {
		RxGroup[] grps = this.getAllGroups();
		if (grps != null) {
			for (RxGroup grp2 : grps) {
				if (grp2 == null)
					continue;
				String[] mbrs = grp2.getMemberIds();
				for (String mbr : mbrs) {
					if (memberName.equals(mbr)) {
						if (grp2.isConnected())
							return grp2;
						else
							break;
					}
				}
			}
		}
		return null;
	}
	
	public RxGroup getGroup(String exSessionId, String id) {
		// Called only so the list is reloaded before the lookup; its return value is not used.
		this.getAllGroups();
		return (RxGroup) this.rxGroups.get(id);
	}


	// Applies the given permission to each of the listed receivers.
	private void applyReceiverPermissions(String[] allowedDeviceIds, byte newPermsByte, PermissionSpec fullPerm) throws ServiceException {
		// Only ids of managed receivers count. As in setDeviceParameters, a byte of 0xFF keeps the
		// stored byte; any other byte is set and the device saved before the permission set is written.
		for (RxDevice rx : getReceiversByIds(allowedDeviceIds)) {
			if (newPermsByte != (byte) 0xFF) {
				rx.setPerm(newPermsByte);
				this.saveDevice(rx);
			}
			this.permissions.setRecordJ(rx.getId(), new PermissionSet(fullPerm));
		}	
	}

	// ------------------------------------------------------------------------
	// --- groups
	// ------------------------------------------------------------------------

	public RxGroup addGroup(String sessionid, RxGroup group) throws ServiceException {
		// After a successful add, the powered members are reconnected, every member gets byte 1
		// with an empty PermissionSet, event 288 is published, and a boundless group is registered
		// with the dispatcher. A ManagerException from the permission step is swallowed so that
		// the event and registration still happen; a null from the list skips all of this and is
		// returned.
		RxGroup grp = (RxGroup) this.rxGroups.addNew(group);
		if (grp != null) {
			this.disconnectReceivers(sessionid, grp.getMemberIds());
			try {
				this.applyReceiverPermissions(grp.getMemberIds(), (byte) 1, new PermissionSet());
			} catch (ManagerException ex) {
			}
	
			this.eventBus.enqueue(new RGroupEvent(288, grp));
	
			if (this.requestDispatcher != null && grp.isConnected())
				this.requestDispatcher.notifyDevices(grp);
		}
		return grp;
	}

	// return receivers for the group
	public RxDevice[] getGroupReceivers(String sessionid, String groupId) {
		// getGroup reloads first; null ids and ids with no receiver are skipped and the array is
		// trimmed to what was found, e.g. members {"a", null, "x"} with no receiver "x" give a
		// one-element array.
		RxGroup grp = this.getGroup(null, groupId);
		if (grp == null)
			return null;
		String[] rxIds = grp.getMemberIds();
		RxDevice[] arr = new RxDevice[rxIds.length];
		int count = 0;
		for (String id : rxIds) {
			if (id != null) {
				RxDevice rx = this.findReceiver(id);
				if (rx != null)
					arr[count++] = rx;
			}
		}
		return Arrays.copyOf(arr, count);
	}

	/**
	 * The full permissions of the stored group's first member are read before anything changes, so
	 * they can be reapplied to the new member set. pruneGroup runs on the incoming group: with
	 * fewer than two members the group is deleted and null returned; otherwise the remaining steps
	 * mirror addGroup and publish event 290.
	 */
	public RxGroup updateGroup(String sessionid, RxGroup group) throws ServiceException {
		RxGroup grp = (RxGroup) this.rxGroups.get(group.getId());
		if (grp == null)
			return null;
		
		RxDevice rx = this.getReceiver(grp.getMemberIds()[0]);
		FullPermissions fullPerm = (rx != null) ? this.getFullPermissionsFor(sessionid, rx.getId()) : null;
		
		if (! this.pruneGroup(group)) {

			if (this.requestDispatcher != null)
				this.requestDispatcher.releaseRequest(this.getGroup(null, group.getId()));
			

			grp = (RxGroup) this.rxGroups.replaceItem(group);
			if (grp != null) {

				this.disconnectReceivers(sessionid, grp.getMemberIds());
				try {
					// If fullPerm's byte is 0xFF, the members keep their stored bytes and only the
					// permission set is rewritten.
					if (fullPerm != null)
						this.applyReceiverPermissions(grp.getMemberIds(), fullPerm.getPerm(), fullPerm);
				} catch (ManagerException ex) {
				}
		
		
				if (this.requestDispatcher != null && grp.isConnected())
					this.requestDispatcher.notifyDevices(grp);


				this.eventBus.enqueue(new RGroupEvent(290, grp));
			}
			return grp;
		}

		return null;
	}

	//
	// -- tgroup methods --
	// ******************************************************************
	//
	public DeviceRecord addTGroup(String sessionid, DeviceRecord tg) throws ServiceException {
		// Event 528 is published only when the list accepts the group.
		tg = (DeviceRecord) this.targetGroups.addNew(tg);
		if (tg != null)
			this.eventBus.enqueue(new TGroupEvent(528, tg));
		return tg;
	}
	
	/**
	 * Always reports SUCCESS; the permission store's outcome is not checked.
	 */
	public ResultCode setTGroupPermission(String sessionid, String tgroupId, PermissionRecord perm) {
		this.permissions.insertRecord(tgroupId, perm);
		return ResultCode.SUCCESS;
	}

	private DeviceRecord findTGroup(String id) {
		return (DeviceRecord) this.targetGroups.get(id);
	}
	
	public DeviceRecord getTGroup(String sessionid, String id) {
		return this.findTGroup(id);
	}

	/**
	 * Returns null for an unknown group instead of throwing; otherwise pairs the group with its
	 * stored group permission.
	 */
	public TGroupEntry getTGroupEntry(String sessionid, String id) throws ServiceException {
		TGroupEntry entry = new TGroupEntry();
		entry.tgroup = this.findTGroup(id);
		if (entry.tgroup == null)
			return null;
		entry.perm = this.permissions.findRecord(id);
		return entry;
	}

	public DeviceRecord[] getTGroups(String exSessionId) throws ServiceException {
		return (DeviceRecord[]) this.targetGroups.getAll();
	}

	public DeviceRecord updateTGroup(String sessionid, DeviceRecord tg) {
		// Event 530 is shared by updates and by member additions and removals.
		DeviceRecord grp = (DeviceRecord) this.targetGroups.replaceItem(tg);
		if (grp != null)
			this.eventBus.enqueue(new TGroupEvent(530, grp));
		return grp;
	}

	public DeviceRecord removeTGroup(String sessionid, String id) {
		// Event 529 is published only when a group was actually removed.
		DeviceRecord grp = this.targetGroups.takeById(id);
		if (grp != null)
			this.eventBus.enqueue(new TGroupEvent(529, grp));
		return grp;
	}

	/**
	 * Unlike getTGroupEntry, an unknown group raises TGROUP_DOES_NOT_EXIST. Member ids with no
	 * target are dropped and the array is trimmed to the count found.
	 */
	public DeviceTarget[] getTGroupTargets(String sessionid, String groupId) throws ServiceException {
		DeviceRecord grp = this.findTGroup(groupId);
		if (grp == null)
			throw new ServiceException(ResultCode.TGROUP_DOES_NOT_EXIST);
		String[] targetIds = grp.getMemberIds();
		DeviceTarget[] targetArr = new DeviceTarget[targetIds.length];
		int count = 0;
		for (String id : targetIds) {
			DeviceTarget tt = (DeviceTarget) this.targets.get(id);
			if (tt != null)
				targetArr[count++] = tt;
		}
		return Arrays.copyOf(targetArr, count);
	}

	public DeviceRecord addTGroupMember(String sessionid, String groupId, String targetId) throws ServiceException {
		DeviceRecord grp = this.targetGroups.addMember(groupId, targetId);
		if (grp != null)
			this.eventBus.enqueue(new TGroupEvent(530, grp));
		return grp;
	}

	public DeviceRecord removeTGroupMember(String sessionid, String groupId, String targetId) throws ServiceException {
		DeviceRecord grp = this.targetGroups.removeMember(groupId, targetId);
		if (grp != null)
			this.eventBus.enqueue(new TGroupEvent(530, grp));
		return grp;
	}

	public ResultCode assignTGroupMembers(String exUserid, String exSessionId, String[] targetIds) throws ServiceException {
		this.targetGroups.setMemberIds(exSessionId, targetIds);
		return ResultCode.SUCCESS;
	}

	// ******************************************************************
	//
	// -- tgroup methods -- end
	//
	// ******************************************************************

	public DeviceBase2 registerDevice(com.obterel.KX.manager.devices.DeviceConfig param, ConnectionHandler conn)
			throws ManagerException {
		// The raw id bytes become a string id, and the device type picks the transmitter or
		// receiver list to search. An unknown device is built from the config and added (a
		// transmitter is also initialized after it is added), while a known one is updated from
		// the config. Any other type raises INPUT_MISSING_OR_INVALID.
		DeviceBase2 dev;
		boolean isNew = false;
		String id = StringUtil.bytesToId(param.devId);
		if (TypeCodes.isTransmitter(param.devType)) {
			dev = this.getTransmitter(id);
			if (dev == null) {
				TransmitterDevice tx = new TransmitterDevice(param);
				isNew = true;
				dev = tx;
				this.putDevice(dev);
				this.bindTransmitter(tx);
			}
		} else if (TypeCodes.isReceiver(param.devType)) {
			dev = this.getReceiver(id);
			if (dev == null) {
				dev = new RxDevice(param);
				isNew = true;
				this.putDevice(dev);
			}
		} else
			throw new ManagerException(ResultCode.INPUT_MISSING_OR_INVALID, "Device type is not correct.");
		if (!isNew) {
			dev.update(param);
		}
		else {
           logger.debug("New {} device added {}", 
        		   (dev.isTransmitter()? "TX" : "RX"), dev.getId());
		}
		// New and known devices alike take the new connection and have their run-once flag reset
		// to false.
		dev.attachPeer(conn);
		dev.setRunOnceCompleted(false);

		return dev;
	}


	public ResultCode rebootDevices(String sessionid, String targetIds, int countDown, boolean openHDGuide) {
		return this.scheduleReboot(this.findDevicesByFilter(0, targetIds), countDown, openHDGuide);
	}


	/**
	 * Each call creates its own named Timer, passes it to the task, and schedules the task once
	 * after countDown milliseconds; SUCCESS is returned at once, before any device reboots.
	 */
	private ResultCode scheduleReboot(DeviceBase2[] arr, int countDown, boolean openHDGuide) {
		ResultCode retCode = ResultCode.SUCCESS;
		Timer m_timer = new Timer("DelayReboot_Timer");
		m_timer.schedule(new DelayedPowerTask(this, arr, openHDGuide, m_timer), countDown);

		return retCode;
	}


	public ResultCode applyRegion(String sessionid, String targetIds, int x, int y, int width, int height) {
		// The callback carries the rectangle and session; SUCCESS is returned whatever the devices
		// do.
		this.runAction(new CommandCallback(this, x, y, width, height, sessionid), this.findDevicesByFilter(0, targetIds));
		return ResultCode.SUCCESS;
	}


	/**
	 * Returns the targets the session's user may see, each with its active permission set. Admins
	 * use byte 31 for every target; other users use their stored per-target permission and fall
	 * back to the server default when none is stored. A target whose resolved permission is empty
	 * is left out; null means there is no user or the target list could not be read.
	 */
	private DeviceTarget[] getPcsForUser(String exSessionId) {
		User u = this.sessionManager.getLoginUserBySessionId(exSessionId);
		if (u == null) {
			logger.debug("Cannot find login user in session");
			return null;
		}

		try {
			TargetPermData lst = null;

			DeviceTarget[] tt;
			tt = (DeviceTarget[]) this.targets.getAll();
			DeviceTarget[] arr2 = new DeviceTarget[tt.length];
			
			Perm accountPerm;
			if (!u.isAdmin()) {
				lst = this.permissions.getTargetPerm(u.getId());
				// The server-wide default becomes the account permission for targets that have no
				// stored entry.
				accountPerm = new Perm(ServerMain.getGlobalSettings().getDefaultPerm());
			}
			else
				accountPerm = new Perm((byte) 31);
			
			int len = 0;
			for (int i = 0; i < tt.length; i++) {
				Perm perm = null;	// device perms
				Perm resultPerm = null;
				if (u.isAdmin()) {
					perm = accountPerm;
				}
				else {
					if (lst != null)
						perm = lst.getPerm(tt[i].getId());
					if (perm == null) // fall back to the account permission
						perm = accountPerm;
				}

				resultPerm = tt[i].resolvePerm(perm.getValue());
				if (!resultPerm.isEmpty()) {
					tt[i].setActivePerm(resultPerm.getValue());
					// Only targets that passed the permission check get their streams updated and
					// are added to the result.
					tt[i].updateStreams(16);
					arr2[len++] = tt[i];
				}
			}

			return Arrays.copyOf(arr2, len);
		} catch (ServiceException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	private void syncTargets(String exSessionId, DeviceTarget[] arr, boolean sendEalRequest) {
		// A null session sends a null temp id to the syncer.
		String tempId = null;
		if(exSessionId != null)
		    tempId = this.sessionManager.getUserIdBySessionId(exSessionId);
        this.favoriteSorter.markAndReorderFavorites(arr, tempId, sendEalRequest);
	}

	public DeviceTarget[] getPcs(String exSessionId) {
		return getPcsForUser(exSessionId);
	}

	/**
	 * Same list as getPcs, then synced with sendEalRequest set to true.
	 */
	public DeviceTarget[] getPcsAndSync(String exSessionId) {
		DeviceTarget[] arr = getPcsForUser(exSessionId);
		this.syncTargets(exSessionId, arr, true);
		return arr;
	}

	
	/**
	 * Returns the first target flagged as same-PC whose transmitter list includes bitxId, or null.
	 */
	public DeviceTarget findSamePcDevice(String bitxId) {
		for (DeviceTarget dt : this.targets.values()) {
			if (!dt.getSamePCFlag())
				continue;
			if (dt.indexOfTx(bitxId) < 0)
				continue;
			return dt;
		}
		return null;
	}

	/**
	 * Null or unpowered transmitters are ignored; otherwise the same-PC target, or the
	 * transmitter's own bound target, is rebound through bindTransmitter.
	 */
	public void updateTx(TransmitterDevice txDev) {
		if (txDev == null || !txDev.isPowerOn())
			return;
		this.bindTransmitter(txDev);
	}
	
	
	// return loginFlag group which member id belongs to 
	private RxGroup findLoginGroup(String id) {
		for (RxGroup grp : this.rxGroups.values()) {
			if (grp.getLoginFlag() && grp.indexOfMemberId(id) >= 0)
				return grp;
		}
		return null;
	}

	private Device findLoginVideoWall(String id) {
		// Matches only video walls whose TvwallParams carry the login flag and that contain the
		// receiver; the first one in list order wins.
		for (Device dev : this.videoWalls.values()) {
			if (dev.isVideoWall() && dev.getTvwallParams().getLoginFlag()
						&& dev.containsRxId(id))
				return dev;
		}
		return null;
	}
	
	/**
	 * Builds a 16-byte assign id from the group id bytes, zero-padded on the right (an 8-byte id
	 * fills positions 0 to 7 and leaves 8 to 15 at zero), and auto-logs every other powered member
	 * in with it. Returns true whenever a login group exists, even if no member was logged in,
	 * which stops loginRelatedReceivers from trying the video wall.
	 */
	private boolean loginGroupMembers(RxDevice usedRx, String userId, String password) {
		String tempId = usedRx.getId();
		RxGroup group = this.findLoginGroup(tempId);
		if (group == null)
			return false;
		
		byte[] assignIds = new byte[16];
		byte[] loginId = StringUtil.idToBytes(group.getId());
		for (int i = 0; i < loginId.length; i++) {
			assignIds[i] = loginId[i];
		}
		
		String[] rxIds = group.getMemberIds();
		for (int i=0; i<rxIds.length; i++) {
			String id = rxIds[i];
			if (tempId.equals(id)) // skip this rx
				continue;
			RxDevice rx = this.getReceiver(id);
			if (rx == null || !rx.isPowerOn())
				continue;
			rx.sendFirmwareData(assignIds, userId, password);
		}
		return true;
	}
	
	/**
	 * Same steps as loginGroupMembers, but the ids and member list come from the login video wall.
	 */
	private boolean loginVideoWallMembers(RxDevice usedRx, String userId, String password) {
		String tempId = usedRx.getId();
		Device vw = this.findLoginVideoWall(tempId);
		if (vw == null)
			return false;
		
		byte[] assignIds = new byte[16];
		byte[] vwId = StringUtil.idToBytes(vw.getId());
		for (int i = 0; i < vwId.length; i++) {
			assignIds[i] = vwId[i];
		}
		
		String[] rxIds = vw.getVideoWallRxIds();
		for (int i=0; i<rxIds.length; i++) {
			String id = rxIds[i];
			if (tempId.equals(id)) // skip this rx
				continue;
			RxDevice rx = this.getReceiver(id);
			if (rx == null || !rx.isPowerOn())
				continue;
			rx.sendFirmwareData(assignIds, userId, password);
		}
		return true;
	}
	
	/**
	 * Logs out the sessions bound to the other members; members with no session id, or whose
	 * session is missing or invalid, are skipped. Unlike the video-wall variant it does not check
	 * isLogined first.
	 */
	private boolean logoutGroupMembers(RxDevice usedRx) {
		String tempId = usedRx.getId();
		RxGroup group = this.findLoginGroup(tempId);
		if (group == null)
			return false;
		
		
		String[] rxIds = group.getMemberIds();
		for (int i=0; i<rxIds.length; i++) {
			String id = rxIds[i];
			if (tempId.equals(id)) // skip this rx
				continue;
			RxDevice rx = this.getReceiver(id);
			if (rx == null)
				continue;
			String usersession = rx.getSessionId();
			if (usersession == null)
				continue;
			ManagedSession msession = (ManagedSession) this.sessionManager.getSession(usersession);
			if (msession == null || !msession.isValid())
				continue;
			this.sessionManager.killSession(msession);
		}
		return true;
	}
	
	private boolean logoutVideoWallMembers(RxDevice usedRx) {
		String tempId = usedRx.getId();
		Device vw = this.findLoginVideoWall(tempId);
		if (vw == null)
			return false;

		
		String[] rxIds = vw.getVideoWallRxIds();
		for (int i=0; i<rxIds.length; i++) {
			String id = rxIds[i];
			if (tempId.equals(id)) // skip this rx
				continue;
			RxDevice rx = this.getReceiver(id);
			// Only receivers that report being logged in are considered here.
			if (rx == null || !rx.isLogined())
				continue;
			String usersession = rx.getSessionId();
			if (usersession == null)
				continue;
			ManagedSession msession = (ManagedSession) this.sessionManager.getSession(usersession);
			if (msession == null || !msession.isValid())
				continue;
			this.sessionManager.killSession(msession);
		}
		return true;
	}

	// If usedRx belongs to a login-synchronized group or video wall,
	// passes the login on to the other powered receivers in it.
	public void loginRelatedReceivers(RxDevice usedRx, String userId, String password) {
		// The group comes first: the video wall is tried only when no login group contains the
		// receiver.
		if ( ! this.loginGroupMembers(usedRx, userId, password))
			this.loginVideoWallMembers(usedRx, userId, password);
	}
	
	// If usedRx belongs to a login-synchronized group or video wall,
	// logs out the sessions of the other receivers in it.
	public void logoutRelatedReceivers(RxDevice usedRx) {
		if ( ! this.logoutGroupMembers(usedRx) )
			this.logoutVideoWallMembers(usedRx);
	}

	/**
	 * Returns a new array of the same length. A target that is connected, and that connectionManager
	 * lets clientRx connect to, is replaced by a copy marked CONN_AVAILABLE, so the input objects
	 * are not changed; all other entries are the original objects.
	 */
	public DeviceTarget[] markAvailableTargets(RxDevice clientRx, DeviceTarget[] orgarr) {
		DeviceTarget[] arr = new DeviceTarget[orgarr.length];
		for (int i = 0; i < orgarr.length; i++) {
			DeviceTarget devtarget = orgarr[i];
			ConnStatus connstatus = devtarget.getConnStatus();
			if (connstatus != null && connstatus.isConnected()
					&& this.connectionManager.isSoleRxOnTargets(clientRx, devtarget)) {
				DeviceTarget newdevtarget = devtarget.copy();
				newdevtarget.applyConnStatus(ConnStatus.CONN_AVAILABLE);
				arr[i] = newdevtarget;
			} else {
				arr[i] = orgarr[i];
			}
		}
		return arr;
	}

	/**
	 * Synchronized on this manager, so two calls cannot rebuild at once. Targets are added after
	 * startTargets, and receivers plus each transmitter's BiTReceiver (if it has one) after
	 * startReceivers. Next come every receiver group and every video-wall entry as a group, and
	 * only then resolve, commit and finish, followed by onSyncCompleted.
	 */
	final synchronized void syncAll() {

		ConnectRelationManager insert = ConnectRelationManager.getInstance();
		insert.clear();
		for (DeviceTarget t : this.targets.values()) {
			insert.addEndRelation(t);
		}
		insert.setupRelations();
	
		for (RxDevice r : this.receivers.values()) {
			insert.addBeginRelation(r);
		}
		
		Object nullUser = null;
		
		for (TransmitterDevice txDevice : this.transmitters.values()) {
			BiTReceiver rx = txDevice.getBiTReceiver();
			if (rx != null) 
				insert.addBeginRelation(rx);
		}
		
		for (RxGroup g : this.rxGroups.values()) {
				insert.addBeginRelationFromPc(g);
		}
		
		for (Device d: this.videoWalls.values()) {
			if (d.isVideoWall())
				insert.addBeginRelationFromChain(d);
		}
		
		insert.startBeginRelations();
		insert.finalizeRelations();
		insert.resetBeginRelations();
		updateTransmitterLinks();
	}
	
	

	/**
	 * Each active receiver is synced in turn with the originating device id and session.
	 */
	final void syncDevices(String fromDeviceId, String exSessionId ) {
		RxDevice[] rxarr = this.getActiveReceivers();
		for (int i=0; i<rxarr.length; i++) {
			this.scheduleReceiverRefresh(rxarr[i], fromDeviceId, exSessionId);
		}
	}


	/**
	 * For each active receiver, starts a ReceiverDelayedTask unless DelayedTask reports one
	 * already running for it; the check and the start share a lock on DelayedTask.class, so two
	 * calls here cannot both start a task for the same receiver.
	 */
	private void syncLoginDevices() {
		RxDevice[] rxarr = this.getActiveReceivers();
		for (int i=0; i<rxarr.length; i++) {
			RxDevice dev = rxarr[i];
			if (dev != null) {
				synchronized (DelayedTask.class) {
					if (DelayedTask.findPending(dev, ReceiverDelayedTask.class) == null)
						(new ReceiverDelayedTask(dev)).start();
				}
			}
		}
	}


	public static int debugLevel = 0;
	public static final Byte CODE_1 = (byte) 1;
	public static final Byte CODE_2 = (byte) 2;
	public static final Byte CODE_16 = (byte) 16;
	public static final Byte CODE_17 = (byte) 17;
	public static final Byte CODE_18 = (byte) 18;
	public static final int ID_LENGTH = 8;
	public static final int SIZE_128 = 128;
	public static final int SIZE_512 = 512;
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
		ConnectRelationManager topology = ConnectRelationManager.getInstance();
		TransmitterDevice[] txs = transmitters.values().toArray(new TransmitterDevice[0]);
		for (int i = 0; i < txs.length; i++) {
			TransmitterDevice tx = txs[i];
			TargetGroup ending = topology.findSamePcConnection(tx);
			if (ending != null) {
				// The find-then-create pair runs under the same class lock as the other
				// schedulers, so two callers can't both create a task for one transmitter.
				synchronized (DelayedTask.class) {
					TransmitterLinkTask task = (TransmitterLinkTask) DelayedTask.findPending(tx, TransmitterLinkTask.class);
					if (task == null) {
						new TransmitterLinkTask(this, tx, ending).schedule();
					} else {
						task.updateRoute(ending);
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
		rx.setTargetAccessList(list);
		DeviceTarget[] result = new DeviceTarget[length];
		ConnectRelationManager topology = ConnectRelationManager.getInstance();
		for (int i = 0; i < length; i++) {
			result[i] = list[i].copy();
		}
		for (int i = 0; i < length; i++) {
			DeviceTarget target = list[i];
			DeviceTarget merged = result[i];
			// A missing receiver beginning or target ending triggers a topology rebuild; the loop
			// still goes on with the current topology instance.
			ReceiverGroup srcBeginning = topology.findBeginRelation(rx);
			TargetGroup destEnding = topology.findEndRelation(target);
			if (srcBeginning == null || destEnding == null) {
				System.err.println("srcBeginning==null: " + (srcBeginning == null) + " destEnding==null: " + (destEnding == null));
				syncAll();
			}
			ConnStatus connStatus = target.getConnStatus();
			// Link state goes into the high byte. For example, state 5 is stored as 1280, and
			// logAccessibleTargets later divides it by 256 again.
			merged.setStatusExt((short) (topology.calcBeginEndRelations(rx, target, i) * 256));
			// Only targets that are connected and that the session manager reports available for
			// this receiver get CONN_AVAILABLE; the rest keep their copied status.
			if (connStatus != null && connStatus.isConnected() && connectionManager.isSoleRxOnTargets(rx, target)) {
				merged.setStatus(ConnStatus.CONN_AVAILABLE);
			}
		}
		return result;
	}

	private void resetTopology() {
		ConnectRelationManager.getInstance().clear();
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
				sendControlCommand(userId, rxIds[i], false);
			}
		}
	}

	/**
	 * Synchronized on the manager, so only one merge-and-filter pass runs at a time. With a null
	 * receiver the raw source list comes back unfiltered and uncopied.
	 */
	private synchronized DeviceTarget[] getRxAccessibleTargets(RxDevice rx, String source, String userId) {
		DeviceTarget[] list = getPcs(source);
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
				TransmitterDevice tx = findTransmitter(rxId);
				if (tx != null)
					rx = tx.getBiTReceiver();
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
				unmanageReceiver((RxDevice) device, userId);
			} else {
				unmanageTransmitter((TransmitterDevice) device, userId);
			}
		} else if (System.currentTimeMillis() - device.getLastManagerCommand() < 1000L) {
			device.setLastManagerCommand(0L);
		} else {
			new ModeChangeTask(device).execute();
		}
		// Sent on every path, including the manual and skipped ones.
		eventBus.alertDevice(274, device);
	}

	/**
	 * Looks in the registered devices first and then in the pending ones. The manager address
	 * changes only when managerIp is non-null, and the device is saved even if the mode is
	 * unchanged.
	 */
	public ResultCode setMode(String userId, String deviceId, int mode, String managerIp, int managerPort) {
		DeviceBase2 device = getDeviceById(deviceId);
		if (device == null) {
			device = getDevice(deviceId);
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
			return e.getResultCode();
		}
	}

	public void saveDevice(DeviceBase2 device) {
		// The dirty flag is cleared before saving, so it ends up false even for unmanaged devices
		// or when the save fails and only prints a stack trace.
		device.setDirty(false);
		if (device.isManaged()) {
			try {
				if (device.isReceiver()) {
					receivers.replaceItem((RxDevice) device);
				} else {
					transmitters.replaceItem((TransmitterDevice) device);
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
			eventBus.alertDevice(272, dev);
			if (!dev.isReceiver()) {
				DeviceTarget target = getTarget(dev.getId());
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
			eventBus.alertDevice(273, dev);
		}
		if (dev.isReceiver()) {
			// A receiver whose mode changed and that ended up unmanaged is detached.
			if ((changeFlag & 8) != 0 && !dev.isManaged()) {
				clearReceiverBindings((RxDevice) dev);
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
						// ForEachDeviceTask after the loop; managed ones are updated and saved
						// in place.
						if (!tx.isManaged()) {
							released.add(target);
							continue;
						}
						target.updateFrom(tx);
						eventBus.enqueue(new TargetEvent(515, target));
						try {
							targets.updateTarget(target);
						} catch (ServiceException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		if (released.size() > 0) {
			ServerMain.getThreadPool().dispatch(new ForEachDeviceTask(this, released, tx));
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
				syncAll();
				return false;
			case 260:
			case 267:
			case 269:
			case 270:
				tx.resetConnStatus();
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
						connectionManager.refreshTarget(target);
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
		eventBus.alertDevice(eventCode, tx);
		// These follow the listener notification: 260 and 270 recalculate and report state 1, and
		// 1055 reports state 0.
		switch (eventCode) {
			case 260:
			case 270:
				syncAll();
				updateRedundancy(tx, 1);
				break;
			case 1055:
				updateRedundancy(tx, 0);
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
		synchronized (DelayedTask.class) {
			if (DelayedTask.findPending(this, ReceiverRefreshTask.class) == null) {
				new ReceiverRefreshTask(this, this, sourceId, reason).schedule();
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
		synchronized (DelayedTask.class) {
			if (DelayedTask.findPending(rx, ReceiverRefreshTask.class) == null) {
				new ReceiverRefreshTask(this, rx, sourceId, reason).schedule();
			}
		}
	}

	public void attachSession(DeviceBase2 device, ManagedSession session) {
		sessionBinder.attach(device, session);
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
				if (!sessionBinder.attachReceiver(rx, session)) {
					return false;
				}
				// A receiver refresh is scheduled only for powered-on receivers.
				if (rx.isPowerOn()) {
					scheduleReceiverRefresh(rx, rx.getId(), "session restored");
				}
			}
		}
		return true;
	}

	/**
	 * A replicated session takes its receivers again; false at the first receiver that holds
	 * another session. Unknown ids are skipped.
	 */
	public boolean associateSession(String[] rxIds, ManagedSession session) {
		for (String id : rxIds) {
			RxDevice rx = getReceiver(id);
			if (rx != null && !sessionBinder.attachReceiver(rx, session.getId()))
				return false;
		}
		return true;
	}

	/**
	 * A logout unties the device from its session; the session event is queued only when the
	 * device held that session.
	 */
	public void detachSession(DeviceBase2 device, ManagedSession session) {
		if (sessionBinder.detach(device, session))
			eventBus.enqueue(new SessionEvent(1060, session));
	}

	/**
	 * The session event is queued only when the assigner actually attached the session.
	 */
	public void attachSessionIfAbsent(DeviceBase2 device, ManagedSession session) {
		if (sessionBinder.attachIfAbsent(device, session)) {
			eventBus.enqueue(new SessionEvent(1060, session));
		}
	}

	/**
	 * The shorter overloads default to pool dispatch and a delay of 0.
	 */
	public static void runGroupAction(DeviceBase2[] devices, DeviceVisitor action) {
		runGroupAction(devices, action, false, 0);
	}

	public static void runGroupAction(DeviceBase2[] devices, DeviceVisitor action, boolean newThread) {
		runGroupAction(devices, action, newThread, 0);
	}

	public static void runGroupAction(DeviceBase2[] devices, DeviceVisitor action, int delay) {
		runGroupAction(devices, action, false, delay);
	}

	/**
	 * Null entries are skipped. With newThread, each device gets its own DelayedRunThread that
	 * carries the delay; otherwise a CallbackRunnable goes to the shared thread pool.
	 */
	public static void runGroupAction(DeviceBase2[] devices, DeviceVisitor action, boolean newThread, int delay) {
		ThreadPool pool = ServerMain.getThreadPool();
		for (DeviceBase2 device : devices) {
			if (device != null) {
				if (newThread) {
					new DelayedRunThread("DeviceManager Group Action", delay, action, device).start();
				} else {
					pool.dispatch(new CallbackRunnable(action, device));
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
	public ResultCode runAction(DeviceVisitor action, DeviceBase2[] devices) {
		if (devices != null && devices.length > 0) {
			runGroupAction(devices, action);
			return ResultCode.SUCCESS;
		}
		return ResultCode.NOTHING_TO_DO;
	}

	public ResultCode runAction(DeviceVisitor action, int flags) {
		return runAction(action, selectDevices(flags));
	}

	public ResultCode runOnLoggedInReceivers(DeviceVisitor action) {
		// 0x7FFFFFD5 sets bits 1, 4, 0x10 and both power bits but not 0x20, so it selects managed
		// receivers that are logged in, whatever their power state.
		return runAction(action, 2147483605);
	}

	public ResultCode runOnPoweredReceivers(DeviceVisitor action) {
		// 0x7FFFFDF5 selects managed receivers, keeps both login states and clears 0x200, so
		// powered-off receivers are dropped.
		return runAction(action, 2147483125);
	}

	public ResultCode runOnPoweredDevices(DeviceVisitor action) {
		// 0x7FFFFDFF sets bits 4 and 8, so the unmanaged loop is skipped; it keeps managed
		// receivers and transmitters that are powered on.
		return runAction(action, 2147483135);
	}

	public ResultCode runAction(DeviceVisitor action, int selector, String[] ids) {
		return runAction(action, findTargetsByIds(selector, ids));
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
			throws DeviceException, IOException {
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
				try {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = stream.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
				} finally {
					IOUtils.closeQuietly(stream);
					IOUtils.closeQuietly(out);
				}
				// The sequence is bumped and the 4102 event is sent before the package is checked,
				// so an invalid file still uses up a sequence number.
				upgradeSequence++;
				eventBus.enqueueForSession(new BlankEvent(4102), userId);
				HashMap modules = new HashMap<>();
				if (packFile.exists()) {
					InputStream in = Files.newInputStream(Paths.get(path), StandardOpenOption.READ);
					try {
						FirmwarePackage pack = new FirmwarePackage(in);
						if (!pack.isValid()) {
							throw new DeviceException(ResultCode.INVALID_FILE);
						}
						modules = pack.extract(Settings.firmwareDir);
					} finally {
						IOUtils.closeQuietly(in);
					}
					Files.delete(packFile.toPath());
				}
				int rejected = 0;
				for (String id : deviceIds) {
					DeviceBase2 device = getDeviceById(id);
					String upgradeModuleName = device != null ? device.getUpgradeModuleName() : null;
					// Devices that are unknown, or whose module name is not in the package, are
					// skipped without a message.
					if (device != null && modules.containsKey(upgradeModuleName)) {
						if (!device.isPowerOn()) {
							// Powered-off devices are marked with this sequence so the skip can be
							// reported against it.
							device.notifyUpgradeFailure(upgradeSequence);
							logger.debug("Device {} is power off. Cannot upgrade. ", device.getIpStr());
							continue;
						}
						logger.debug("Start upgrading {} to {}", device.getActiveIPAddr().getHostAddress(),
								((String[]) modules.get(upgradeModuleName))[0]);
						// Element 1 of the module entry goes to the device. Element 0 is what gets
						// logged and, only when checkVersion is set, passed for the version check.
						if (device.upgradeFromFile(((String[]) modules.get(upgradeModuleName))[1],
								checkVersion ? ((String[]) modules.get(upgradeModuleName))[0] : null,
								upgradeSequence) == ResultCode.INVALID_FILE_VERSION)
							rejected++;
					}
				}
				if (checkVersion && rejected == deviceIds.size()) {
					throw new DeviceException(ResultCode.INVALID_FILE_VERSION);
				}
			} catch (DeviceException e) {
				throw e;
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new DeviceException(ResultCode.FAIL);
			}
			logger.debug("All upgrade tasks scheduled.");
			return upgradeSequence;
		}
		// Non-deferred path: the package is read straight from the stream, and every device gets
		// its own thread. Ids not found become null entries, which runGroupAction skips.
		FirmwarePackage pack = new FirmwarePackage(stream);
		if (pack != null && pack.isValid()) {
			upgradeSequence++;
			eventBus.enqueueForSession(new BlankEvent(4102), userId);
			DeviceBase2[] devices = new DeviceBase2[deviceIds.size()];
			int i = 0;
			for (String id : deviceIds) {
				devices[i++] = getDeviceById(id);
			}
			// The action gets a copy taken now, because the static counter may be bumped by a
			// later upgrade before the threads read it.
			int sequence = upgradeSequence;
			runGroupAction(devices, new UpgradeCallback(this, pack, checkVersion, sequence), true);
			logger.debug("All upgrade tasks scheduled.");
			return upgradeSequence;
		}
		throw new DeviceException(ResultCode.INVALID_FILE);
	}


    public static final Byte BYTE_0x10 = (byte) 16;
    public static final Byte BYTE_0x11 = (byte) 17;
    public static final Byte BYTE_0x12 = (byte) 18;
    public static final int MASK_0x0C = 12;
    public static final int MASK_0x03 = 3;
    /**
     * As an int, -16 is 0xFFFFFFF0, so masking with it clears only the low four bits.
     */
    public static final int MASK_0xF0 = -16;
    public static final int MAX_CHANNELS = 6;
    public static final int ROLE_FULL = 9;
    public static final int MAX_TARGETS = Integer.MAX_VALUE;
    public static final int MAX_RECEIVERS = 2147483643;
    public static final int ALL_RECEIVERS_FILTER = 2147483646;
    /**
     * Equals Integer.MAX_VALUE - 10, the same value that setPermissionsFor and
     * getAllFullPermissions pass as a literal to findDevicesByFilter.
     */
    public static final int RECEIVER_FILTER = 2147483637;
    /**
     * All edits below go to the object returned by copy(), so the group id and sub-group changes
     * do not touch the caller's deviceProperties. Only target ids that DeviceConfig.isValidId
     * rejects are handled; a valid id falls through to the TARGET_DOES_NOT_EXIST return at the
     * end.
     */
    public ResultCode operateMultiView(DeviceProperties deviceProperties, RxGroup deviceGroup, String str, String str2) {
        DeviceProperties copy = deviceProperties.copy();
        int locationId = copy.getLocationId();
        if (!DeviceConfig.isValidId(str2)) {
            DeviceTarget target = null;
            if (str2 != null) {
                target = getTarget(str2);
            }
            // A null or unknown target is tolerated when the location does not require one, and
            // the command then goes to sendCommandToTarget.
            if (target == null && SessionHelper.isTargetRequired(locationId)) {
                return ResultCode.TARGET_DOES_NOT_EXIST;
            }
            if (target != null && target.isMultiViewTarget()) {
                int i = 0;
                // A null or zero group id keeps sub-group 0. For example, group id 3 with this
                // receiver as member index 2 gives subGroupId 2.
                if (copy.getGroupId() != null && copy.getGroupId().intValue() != 0) {
                    i = deviceGroup.indexOfMemberId(str);
                }
                copy.setSubGroupId(Integer.valueOf(i));
                copy.setDescription("11112222");
                return deviceGroup.execute(copy, target);
            }
            // The group id is cleared so that a target that is not multi-view gets the command
            // without any group context.
            copy.setGroupId((Integer) null);
            return sendCommandToTarget(copy, str, str2);
        }
        System.err.println("operateMultiView --- VMCN?? targetId:" + str2);
        return ResultCode.TARGET_DOES_NOT_EXIST;
    }
    /**
     * Routing is tried in a fixed order: MR receiver, multi-view group, video wall, then a plain
     * target command. The first match wins, so a receiver in a group never reaches the video-wall
     * path.
     */
    public ResultCode operateDevice(DeviceProperties deviceProperties, String str, String str2) {
        byte b = deviceProperties.getModeValue();
        AccessMode accessMode = deviceProperties.getAccessMode();
        RxDevice receiver = getReceiver(str);
        if (receiver != null && receiver.isMRReceiver()) {
            if (!receiver.isPowerOn()) {
                return ResultCode.DEVICE_IS_OFFLINE;
            }
            // Working mode 1 is forwarded as 2; every other mode passes through unchanged.
            int i = receiver.getmrWorkingMode();
            if (receiver.getmrWorkingMode() == 1) {
                i = 2;
            }
            return sendToReceiver(deviceProperties, str, str2, 0, i, 0);
        }
        RxGroup findGroup;
        try {
            // A lookup failure returns FAIL at once, without trying the video-wall or plain-target
            // routes.
            findGroup = findGroup(str, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
            return ResultCode.FAIL;
        }
        if (findGroup != null) {
            return operateMultiView(deviceProperties, findGroup, str, str2);
        }
        DisplayTarget findDeviceInfo = findDeviceInfo(str);
        if (findDeviceInfo != null) {
            OperationSet createOperation = findDeviceInfo.createOperation(str2, accessMode, b);
            // The video wall is addressed by the device id of the display entry, not by the
            // receiver id passed in.
            return routeVideoWall(deviceProperties, findDeviceInfo.device.getId(), createOperation);
        }
        return sendCommandToTarget(deviceProperties, str, str2);
    }
    /**
     * When the second argument is null or empty, the user id for the session given as the first
     * argument is used as the favorites key.
     */
    private String resolveUserId(String sessionId, String userId) {
        if (userId == null || userId.isEmpty()) {
            userId = this.sessionManager.getUserIdBySessionId(sessionId);
        }
        return userId;
    }
    public DeviceTarget[] getTargetsForSession(String sessionId, String userId) {
        String ownerId = resolveUserId(sessionId, userId);
        return this.favoriteSorter.markFavorites(getPcsForUser(sessionId), ownerId);
    }
    public ResultCode addFavorite(String sessionId, String userId, String targetId) {
        String ownerId = resolveUserId(sessionId, userId);
        ResultCode addItem = this.favoriteSorter.addItem(ownerId, targetId);
        if (addItem == ResultCode.SUCCESS) {
            // The event is queued only when the item was actually added, and only to the calling
            // session; other result codes are returned without notification.
            this.eventBus.enqueueForSession(new FavoriteEvent(8225, ownerId, targetId), sessionId);
        }
        return addItem;
    }
    public ResultCode removeFavorite(String sessionId, String userId, String targetId) {
        String ownerId = resolveUserId(sessionId, userId);
        ResultCode removeItem = this.favoriteSorter.removeItem(ownerId, targetId);
        if (removeItem == ResultCode.SUCCESS) {
            // Mirrors addFavorite, using event code 8226 instead of 8225.
            this.eventBus.enqueueForSession(new FavoriteEvent(8226, ownerId, targetId), sessionId);
        }
        return removeItem;
    }
    @Subscribe
    public void onEvent(TargetEvent targetEvent) {
        if (targetEvent.getEventType() == 513 || targetEvent.getEventType() == 514 || targetEvent.getEventType() == 515) {
            DeviceTarget target = targetEvent.getTarget();
            for (RxDevice rxDevice : getActiveReceivers()) {
                if (rxDevice != null) {
                    boolean z = false;
                    if (targetEvent.getEventType() == 514) {
                        z = true;
                    } else {
                        DeviceTarget[] pcsForUser = getPcsForUser(rxDevice.getSessionId());
                        if (pcsForUser != null) {
                            int i = 0;
                            while (true) {
                                if (i >= pcsForUser.length) {
                                    break;
                                } else if (target == pcsForUser[i]) {
                                    z = true;
                                    break;
                                } else {
                                    i++;
                                }
                            }
                        }
                    }
                    if (z) {
                        // Taking the class lock makes the hasTask check and the start one step
                        // with respect to the other handlers here that take the same lock, so
                        // duplicate tasks are avoided.
                        synchronized (DelayedTask.class) {
                            if (DelayedTask.findPending(rxDevice, ReceiverDelayedTask.class) == null) {
                                new ReceiverDelayedTask(rxDevice).start();
                            }
                        }
                    }
                }
            }
            int eventType = targetEvent.getEventType();
            // Read once for the new target; case 515 uses the old target's own id array to unbind.
            String[] videoGroupCombinedIds = target.getVideoGroupCombinedIds();
            if (eventType == 514) {
                if (target.getSamePCFlag()) {
                    // getSamePcTxSize bounds the loop, so the combined-id array must hold at least
                    // that many entries, or an ArrayIndexOutOfBoundsException follows.
                    for (int i2 = 0; i2 < target.getSamePcTxSize(); i2++) {
                        TransmitterDevice transmitter = getTransmitter(videoGroupCombinedIds[i2]);
                        if (transmitter != null && transmitter.isPowerOn()) {
                            // The binding is cleared first, then bindBoundTarget re-evaluates the
                            // transmitter's binding; offline or unknown transmitters are skipped.
                            transmitter.sendBindTarget((DeviceTarget) null);
                            bindBoundTarget(transmitter);
                        }
                    }
                }
            } else if (eventType == 513) {
                if (target.getSamePCFlag()) {
                    for (int i3 = 0; i3 < target.getSamePcTxSize(); i3++) {
                        TransmitterDevice transmitter2 = getTransmitter(videoGroupCombinedIds[i3]);
                        if (transmitter2 != null && transmitter2.isPowerOn()) {
                            transmitter2.sendBindTarget(target);
                        }
                    }
                    bindTargetVideos(target);
                }
            } else if (eventType == 515) {
                // Code 515 unbinds the old target's transmitters before binding the new target's,
                // so a transmitter shared by both ends up bound to the new target.
                DeviceTarget oldTarget = targetEvent.getOldTarget();
                if (oldTarget != null && oldTarget.getSamePCFlag()) {
                    String[] videoGroupCombinedIds2 = oldTarget.getVideoGroupCombinedIds();
                    for (int i4 = 0; i4 < oldTarget.getSamePcTxSize(); i4++) {
                        TransmitterDevice transmitter3 = getTransmitter(videoGroupCombinedIds2[i4]);
                        if (transmitter3 != null && transmitter3.isPowerOn()) {
                            transmitter3.sendBindTarget((DeviceTarget) null);
                            bindBoundTarget(transmitter3);
                        }
                    }
                }
                if (target.getSamePCFlag()) {
                    for (int i5 = 0; i5 < target.getSamePcTxSize(); i5++) {
                        TransmitterDevice transmitter4 = getTransmitter(videoGroupCombinedIds[i5]);
                        if (transmitter4 != null && transmitter4.isPowerOn()) {
                            transmitter4.sendBindTarget(target);
                        }
                    }
                    bindTargetVideos(target);
                }
            }
            // Runs for all three handled codes, after the transmitters have been rebound.
            disconnectSessions(true);
        }
    }
    @Subscribe
    public void onEvent(PresetEvent presetEvent) {
        if (presetEvent.getEventType() == 2049 || presetEvent.getEventType() == 2050 || presetEvent.getEventType() == 2051) {
            RxDevice[] activeReceivers = getActiveReceivers();
            Device preset = presetEvent.getPreset();
            for (RxDevice rxDevice : activeReceivers) {
                if (rxDevice != null) {
                    boolean z = false;
                    if (presetEvent.getEventType() == 2050) {
                        z = true;
                    } else {
                        try {
                            for (Device device : getPresets(rxDevice.getSessionId())) {
                                if (preset == device) {
                                    z = true;
                                    break;
                                }
                            }
                        } catch (ServiceException e) {
                            e.printStackTrace();
                        }
                    }
                    if (z) {
                        synchronized (DelayedTask.class) {
                            if (DelayedTask.findPending(rxDevice, ReceiverRetryTask.class) == null) {
                                new ReceiverRetryTask(rxDevice).start();
                            }
                            if (DelayedTask.findPending(rxDevice, ReceiverDelayedTask.class) == null) {
                                new ReceiverDelayedTask(rxDevice).start();
                            }
                        }
                    }
                }
            }
            releaseSessions(true);
        }
    }
    @Subscribe
    public void onEvent(RGroupEvent rGroupEvent) {
        if (rGroupEvent.getEventType() == 288 || rGroupEvent.getEventType() == 289 || rGroupEvent.getEventType() == 290) {
            // Codes 288, 289 and 290 all trigger the same resync.
            syncLoginDevices();
        }
    }
    @Subscribe
    public void onEvent(LastStatusEvent lastStatusEvent) {
        // A change from status 1 to status 2 reloads defaults. The two checks are independent, so
        // any event whose current status is 1 clears devices, including 1 to 1.
        if (lastStatusEvent.getLastStatus() == 1 && lastStatusEvent.getCurrentStatus() == 2) {
            Logger logger2 = logger;
            logger2.debug("DeviceManager SwitchStatusEvent: reload()", new Object[0]);
            initDefaults(1);
            logger2.debug("DeviceManager SwitchStatusEvent: reload() -- Finish", new Object[0]);
        }
        if (lastStatusEvent.getCurrentStatus() == 1) {
            clearDevices();
        }
    }
    void clearPresetStatus(Device device) {
        device.setStatus(0);
        // The event is queued with a null session id rather than to a particular session.
        this.eventBus.enqueueForSession(new PresetEvent(2052, device), (String) null);
    }
    @Subscribe
    public void onEvent(ConnectionEvent connectionEvent) {
        if (connectionEvent.getEventType() == 1044 || connectionEvent.getEventType() == 1040 || connectionEvent.getEventType() == 1039) {
            Connection2 connection = connectionEvent.getConnection();
            if (connection == null) {
                return;
            }
            try {
                RxDevice rx = connection.getRx();
                // A connection whose receiver cannot be resolved is logged and skipped without
                // queuing an event.
                if (rx == null) {
                    System.out.println("Receiver Object is Null, maybe could not find the rx in database. ConnectionID is : " + connection.getId() + " RxID is : " + connection.getRxId() + " EventType : " + connectionEvent.getEventType());
                    return;
                }
                if (connectionEvent.getEventType() == 1040) {
                    rx.setConnecting(connection);
                } else if (connectionEvent.getEventType() == 1039) {
                    rx.setConnecting(connection);
                } else {
                    rx.setConnecting((Connection2) null);
                }
                this.eventBus.enqueueUnlogged(new ReceiverEvent(279, rx));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Unknown ids are dropped, so the result keeps input order but can be shorter than the input,
     * and is empty for an empty input.
     */
    public DeviceBase2[] getDevicesById(String[] strArr) {
        ArrayList arrayList = new ArrayList();
        for (String str : strArr) {
            DeviceBase2 deviceBase2 = this.unmanagedDevices.get(str);
            if (deviceBase2 != null) {
                arrayList.add(deviceBase2);
            }
        }
        return (DeviceBase2[]) arrayList.toArray(new DeviceBase2[0]);
    }
    public DeviceBase2[] getDevicesByIds(String[] strArr) {
        ArrayList arrayList = new ArrayList();
        for (String str : strArr) {
            DeviceBase2 deviceById = getDeviceById(str);
            if (deviceById != null) {
                arrayList.add(deviceById);
            }
        }
        return (DeviceBase2[]) arrayList.toArray(new DeviceBase2[0]);
    }
    public RxDevice[] getReceiversByIds(String[] strArr) {
        ArrayList arrayList = new ArrayList();
        for (String str : strArr) {
            try {
                // A ServiceException for one id is printed and that id skipped; the remaining ids
                // are still looked up.
                RxDevice rxDevice = (RxDevice) this.receivers.getById(str);
                if (rxDevice != null) {
                    arrayList.add(rxDevice);
                }
            } catch (ServiceException e) {
                e.printStackTrace();
            }
        }
        return (RxDevice[]) arrayList.toArray(new RxDevice[0]);
    }
    public TransmitterDevice[] getTransmittersByIds(String[] strArr) {
        ArrayList arrayList = new ArrayList();
        for (String str : strArr) {
            try {
                TransmitterDevice transmitterDevice = (TransmitterDevice) this.transmitters.getById(str);
                if (transmitterDevice != null) {
                    arrayList.add(transmitterDevice);
                }
            } catch (ServiceException e) {
                e.printStackTrace();
            }
        }
        return (TransmitterDevice[]) arrayList.toArray(new TransmitterDevice[0]);
    }
    /**
     * Each non-null device gets fresh properties carrying only the name and the location id. The
     * result of applyPresetItems is not checked, so this always returns SUCCESS.
     */
    public ResultCode applyPresetToCollection(String str, byte b, Collection<Device> collection) {
        for (Device device : collection) {
            if (device != null) {
                DeviceProperties deviceProperties = new DeviceProperties();
                deviceProperties.setName(str);
                deviceProperties.setLocationId(Integer.valueOf(b));
                applyPresetItems(deviceProperties, device, null);
            }
        }
        return ResultCode.SUCCESS;
    }
    /**
     * s2 is a flag word. Bit 64 skips every selection, so the call returns NOTHING_TO_DO. Bit 128
     * selects video walls, all of them when bit 32768 is also set. Without bit 128, bit 32768 lets
     * filterDevices pick devices from the whole flag word, and otherwise strArr lists the ids.
     */
    public ResultCode dispatchByFlags(short s, short s2, String[] strArr, short s3, byte[] bArr, String str) {
        DeviceBase2[] deviceBase2Arr = null;
        if ((s2 & 64) == 0) {
            if ((s2 & 128) != 0) {
                Collection collection;
                // s2 is a short, so bit 15 is its sign bit. For example (short)0x8080 is -32640,
                // which widens to 0xFFFF8080, so this test and the one for 128 both pass.
                if ((s2 & 32768) != 0) {
                    collection = this.videoWalls.values();
                } else {
                    collection = this.videoWalls.listByIds(strArr);
                }
                if (s == 1) {
                    return applyPresetToCollection(str, s == 2 ? (byte) 1 : (byte) 2, collection);
                }
                // When s is not 1, the selected walls are turned into device ids and resolved, and
                // the control callback then runs on those devices.
                String[] collectIds = Device.collectRxIds(collection);
                if (collectIds != null && collectIds.length > 0) {
                    deviceBase2Arr = getDevicesByIds(collectIds);
                }
            } else if ((s2 & 32768) != 0) {
                // The whole flag word, possibly negative as shown above, is passed on as the
                // filter code.
                deviceBase2Arr = selectDevices(s2);
            } else {
                deviceBase2Arr = getDevicesByIds(strArr);
            }
        }
        if (deviceBase2Arr == null || deviceBase2Arr.length <= 0) {
            return ResultCode.NOTHING_TO_DO;
        }
        // The callback carries s, s3, bArr and str to every selected device.
        runGroupAction(deviceBase2Arr, new ControlCallback(this, s, s3, bArr, str));
        return ResultCode.SUCCESS;
    }
    public ResultCode setEnabled(String filterSpec, boolean enable, String str) {
        // Applies the enable flag to every device matching the filter and always reports SUCCESS,
        // whatever the callback does per device.
        runAction(new SetEnabledCallback(this, enable, str), findDevicesByFilter(2147483125, filterSpec));
        return ResultCode.SUCCESS;
    }
    /**
     * Resolves only the first target id of the first preset item; it returns null when the preset
     * has no items or that item has no target ids.
     */
    public DeviceTarget getFirstTarget(Device device) {
        PresetItem[] items = device.getItems();
        if (items != null && items.length > 0) {
            String[] targetIds = items[0].getTargetIds();
            if (targetIds != null && targetIds.length > 0) {
                return getTarget(targetIds[0]);
            }
            return null;
        }
        return null;
    }
    public String getDevicePropertyValue(String str, String str2, String str3) {
        DeviceBase2 deviceById = getDeviceById(str2);
        // Only powered-on devices are queried, so null means either an unknown id or a device that
        // is off.
        if (deviceById != null && deviceById.isPowerOn()) {
            return deviceById.getPropertyFromDevice(str3);
        }
        return null;
    }
    public ResultCode setPermissionsFor(String str, String filterSpec, PermissionSpec permissionSpec) throws ServiceException {
        // -1 means no per-device permission value; only a FullPermissions spec supplies one. When
        // a value is present, each filtered device is cast to RxDevice, given that value, and has
        // its managed settings re-applied. The permission set is stored for every device either
        // way.
        byte perm = -1;
        DeviceBase2[] findDevicesByFilter = findDevicesByFilter(Integer.MAX_VALUE - 10, filterSpec);
        if (permissionSpec instanceof FullPermissions) {
            perm = ((FullPermissions) permissionSpec).getPerm();
        }
        for (DeviceBase2 deviceBase2 : findDevicesByFilter) {
            if (perm != -1) {
                RxDevice rxDevice = (RxDevice) deviceBase2;
                rxDevice.setPerm(perm);
                saveDevice(deviceBase2);
            }
            this.permissions.setRecordJ(deviceBase2.getId(), new PermissionSet(permissionSpec));
        }
        return ResultCode.SUCCESS;
    }
    public PermissionSet getPermissionSet(String str, String str2) throws ServiceException {
        return this.permissions.loadRecordJ(str2);
    }
    public FullPermissions getFullPermissionsFor(String str, String str2) throws ServiceException {
        // Returns null when the id is not a known receiver, instead of building an empty
        // permission object.
        RxDevice rxDevice = (RxDevice) this.receivers.getById(str2);
        if (rxDevice == null) {
            return null;
        }
        return new FullPermissions(rxDevice, this.permissions.loadRecordJ(str2));
    }
    public FullPermissions[] getAllFullPermissions(String str, String filterSpec) throws ServiceException {
        DeviceBase2[] findDevicesByFilter = findDevicesByFilter(Integer.MAX_VALUE - 10, filterSpec);
        // The output has the same length and order as the filter result, with one entry per
        // device.
        FullPermissions[] fullPermissionsArr = new FullPermissions[findDevicesByFilter.length];
        int i = 0;
        for (DeviceBase2 deviceBase2 : findDevicesByFilter) {
            fullPermissionsArr[i] = new FullPermissions((RxDevice) deviceBase2, this.permissions.loadRecordJ(deviceBase2.getId()));
            i++;
        }
        return fullPermissionsArr;
    }
    public ResultCode setPermissions(String str, FullPermissions[] fullPermissionsArr) {
        for (FullPermissions fullPermissions : fullPermissionsArr) {
            try {
                // Entries whose id is not a known receiver are skipped, and a ServiceException
                // skips only that entry.
                RxDevice rxDevice = (RxDevice) this.receivers.getById(fullPermissions.getId());
                if (rxDevice != null) {
                    byte perm = fullPermissions.getPerm();
                    if (perm != -1) {
                        rxDevice.setPerm(perm);
                        saveDevice((DeviceBase2) rxDevice);
                    }
                    this.permissions.setRecordJ(rxDevice.getId(), new PermissionSet(fullPermissions));
                }
            } catch (ServiceException e) {
                e.printStackTrace();
            }
        }
        // Runs once after all entries, even if none matched.
        closeSessions(false);
        return ResultCode.SUCCESS;
    }
    public ResultCode setSettingsFilter(String str, String str2, SettingsFilter settingsFilter) {
        this.permissions.setFilterData(str2, settingsFilter);
        return ResultCode.SUCCESS;
    }
    public TargetRedundancy getRedundancy(String str) {
        return this.store.getRedundancyConfig();
    }
    public ResultCode setRedundancy(String str, TargetRedundancy targetRedundancy) throws ServiceException {
        this.store.setRedundancyConfig(targetRedundancy);
        return ResultCode.SUCCESS;
    }
    public void handleTxSignalChange(TransmitterDevice transmitterDevice, byte b, byte b2) {
        // Only a second byte of zero triggers a redundancy update, with the value 2; other values
        // do nothing.
        if (b2 == 0) {
            updateRedundancy(transmitterDevice, 2);
        }
    }
    public RxDevice findReceiverByIp(String str) {
        for (RxDevice rxDevice : this.receivers.values()) {
            InetAddress activeIPAddr = rxDevice.getActiveIPAddr();
            // Matching compares the textual form from getHostAddress, so the string must match
            // that form exactly, and the first powered-on match wins.
            if (activeIPAddr != null && activeIPAddr.getHostAddress().equals(str) && rxDevice.isPowerOn()) {
                return rxDevice;
            }
        }
        return null;
    }
    public TransmitterDevice findTransmitterByIp(String str) {
        for (TransmitterDevice transmitterDevice : this.transmitters.values()) {
            InetAddress activeIPAddr = transmitterDevice.getActiveIPAddr();
            if (activeIPAddr != null && activeIPAddr.getHostAddress().equals(str) && transmitterDevice.isPowerOn()) {
                return transmitterDevice;
            }
        }
        return null;
    }
    /**
     * For each active receiver, checks whether any of its per-user targets matches the transmitter
     * in mode 1; on the first match it starts a ModeThreeTask unless one is already tracked.
     */
    public void unlinkTransmitterSessions(TransmitterDevice transmitterDevice) {
        for (RxDevice rxDevice : getActiveReceivers()) {
            if (rxDevice != null) {
                boolean z = false;
                DeviceTarget[] pcsForUser = getPcsForUser(rxDevice.getSessionId());
                if (pcsForUser != null) {
                    int i = 0;
                    while (true) {
                        if (i >= pcsForUser.length) {
                            break;
                        } else if (pcsForUser[i].matchesTx(transmitterDevice, 1)) {
                            z = true;
                            break;
                        } else {
                            i++;
                        }
                    }
                    if (z) {
                        synchronized (DelayedTask.class) {
                            if (DelayedTask.findPending(rxDevice, ModeThreeTask.class) == null) {
                                new ModeThreeTask(rxDevice).start();
                            }
                        }
                    }
                }
            }
        }
    }
    // Free slots out of 8 while the platform is not ready; -1 otherwise or on error
    public synchronized int getAvailableSlots(int i) {
        // Declared synchronized on this manager, so concurrent slot checks do not interleave. Once
        // the platform reports ready, every mode returns -1.
        if (!ServerMain.isPlatformReady()) {
            if (i == 1) {
                // Mode 1 counts powered-on transmitters, then powered-on receivers, and stops at
                // 8. For example, 5 transmitters and 2 receivers on gives 8 - 7 = 1.
                int i2 = 0;
                for (DeviceBase2 deviceBase2 : this.transmitters.values()) {
                    if (deviceBase2.isPowerOn()) {
                        i2++;
                        if (i2 >= 8) {
                            return 0;
                        }
                    }
                }
                for (DeviceBase2 deviceBase22 : this.receivers.values()) {
                    if (deviceBase22.isPowerOn()) {
                        i2++;
                        if (i2 >= 8) {
                            return 0;
                        }
                    }
                }
                return 8 - i2;
            } else if (i == 2) {
                try {
                    // Mode 2 counts configurations of types 4 and 1 from the VmManager; a
                    // null list counts as zero, and any exception gives -1.
                    DeviceConfig[] listByType = ServerMain.getVmManager().getVmsByType(null, 4);
                    int i3 = 0;
                    if (listByType != null) {
                        i3 = 0 + listByType.length;
                        if (i3 >= 8) {
                            return 0;
                        }
                    }
                    DeviceConfig[] listByType2 = ServerMain.getVmManager().getVmsByType(null, 1);
                    if (listByType2 != null) {
                        i3 += listByType2.length;
                        if (i3 >= 8) {
                            return 0;
                        }
                    }
                    return 8 - i3;
                } catch (Exception unused) {
                    return -1;
                }
            }
        }
        return -1;
    }
    /**
     * parseAddressStrings fills arrayList and returns a count. A count of 1 targets a single
     * receiver, which must be managed. A larger count selects from selectDevices(Integer.MAX_VALUE
     * - 42), where either of the two top int values takes every filtered device. Any other count
     * keeps only the listed ids.
     */
    public ResultCode killSessions(String str, String[] strArr) {
        ResultCode resultCode = ResultCode.NOTHING_TO_DO;
        ArrayList arrayList = new ArrayList();
        DeviceBase2[] deviceBase2Arr = null;
        int parseAddressStrings = parseDeviceIdStrings(strArr, arrayList);
        if (parseAddressStrings > 0) {
            if (parseAddressStrings == 1) {
                RxDevice findReceiver = findReceiver((String) arrayList.get(0));
                if (findReceiver != null && findReceiver.isManaged()) {
                    deviceBase2Arr = new DeviceBase2[]{findReceiver};
                }
            } else {
                DeviceBase2[] filterDevices = selectDevices(Integer.MAX_VALUE - 42);
                if (parseAddressStrings == Integer.MAX_VALUE || parseAddressStrings == Integer.MAX_VALUE - 1) {
                    deviceBase2Arr = filterDevices;
                } else {
                    // Matches are packed from index 0 in the order of the parsed ids, and copyOf
                    // then trims the unused tail.
                    DeviceBase2[] deviceBase2Arr2 = new DeviceBase2[arrayList.size()];
                    Iterator it = arrayList.iterator();
                    int i = 0;
                    while (it.hasNext()) {
                        String str2 = (String) it.next();
                        for (int i2 = 0; i2 < filterDevices.length; i2++) {
                            if (filterDevices[i2].getId().equals(str2)) {
                                deviceBase2Arr2[i] = filterDevices[i2];
                                i++;
                            }
                        }
                    }
                    deviceBase2Arr = (DeviceBase2[]) Arrays.copyOf(deviceBase2Arr2, i);
                }
            }
            if (deviceBase2Arr != null && deviceBase2Arr.length > 0) {
                String[] strArr2 = new String[deviceBase2Arr.length];
                int i3 = 0;
                for (int i4 = 0; i4 < deviceBase2Arr.length; i4++) {
                    DeviceBase2 deviceBase2 = deviceBase2Arr[i4];
                    String sessionId = deviceBase2.getSessionId();
                    // A device without a session but with an open connection gets a control
                    // command instead. Such devices do not count toward SUCCESS.
                    if (sessionId == null) {
                        Logger logger2 = logger;
                        logger2.debug("No session for device{}", deviceBase2.getActiveIPAddr().getHostAddress());
                        if (this.connectionManager.getConnection(deviceBase2.getId()) != null) {
                            sendControlCommand(str, deviceBase2.getId(), true);
                        }
                    } else {
                        Logger logger3 = logger;
                        logger3.debug("Terminate session on device {}", deviceBase2.getActiveIPAddr().getHostAddress());
                        // Session ids are packed into the front of strArr2. For example, three
                        // devices of which two have sessions yield a two-element array for
                        // killSessionsByIds.
                        strArr2[i3] = sessionId;
                        i3++;
                    }
                }
                // All sessions are killed in one call, and SUCCESS is returned only when at least
                // one session id was collected.
                if (i3 > 0) {
                    this.sessionManager.killSessionsByIds(str, (String[]) Arrays.copyOf(strArr2, i3));
                    resultCode = ResultCode.SUCCESS;
                }
            }
        }
        return resultCode;
    }


	public static final int DEFAULT_MODE = 2;

	/**
	 * Each managed receiver lands in exactly one bucket: powered off counts as offline, powered on
	 * with a receiver session as active, otherwise standby. For example, three receivers (one off,
	 * one in session, one idle) give 1/1/1.
	 */
	public DeviceCounts2 countReceiverStatus()
	{
		DeviceCounts2 counts = new DeviceCounts2();
		counts.active = 0;
		counts.offline= 0;
		counts.standby = 0;
		counts.unmanaged = 0;
		
		for ( RxDevice rx : receivers.values())
		{
			if ( ! rx.isPowerOn())
				counts.offline ++ ;
			else if ( connectionManager.getConnection(rx.getId()) != null)
				counts.active ++;
			else
				counts.standby ++;
		}
		
		// Unmanaged is a separate tally taken from unmanagedDevices, so it adds to, rather than splits,
		// the managed buckets.
		for ( DeviceBase2 temp : unmanagedDevices.values()) {
			if (temp.isReceiver())
				counts.unmanaged ++;
		}
		
		return counts;
	}
	
	/**
	 * Same bucketing as countReceiverStatus, but over transmitters and transmitter sessions; every
	 * non-receiver in unmanagedDevices counts as unmanaged.
	 */
	public DeviceCounts2 countVideoStatus()
	{
		DeviceCounts2 counts = new DeviceCounts2();
		counts.active = 0;
		counts.offline= 0;
		counts.standby = 0;
		counts.unmanaged = 0;
		
		for ( TransmitterDevice rx : transmitters.values())
		{
			if ( ! rx.isPowerOn())
				counts.offline ++ ;
			else if ( connectionManager.getTxConnection(rx.getId()) != null)
				counts.active ++;
			else
				counts.standby ++;
		}
		
		for ( DeviceBase2 temp : unmanagedDevices.values()) {
			if (! temp.isReceiver())
				counts.unmanaged ++;
		}
		
		return counts;
	}

	public ProfileStats getSchedulerStatus()
	{
		ProfileStats stats = new ProfileStats();
		// Only video-wall items matching count(1) are reported as the total.
		stats.total = videoWalls.countByType(1);
		stats.scheduleNum = scheduleManager.getScheduleCount(); 
		stats.activePolling = pollingManager.size();

		Schedule latest = null;
		// The next schedule is fetched only when at least one exists; otherwise the next-trigger
		// fields are left unset.
		if (stats.scheduleNum > 0)
			latest = scheduleManager.getFirstSchedule();
		
		if ( latest != null)
		{
			stats.nextTriggerTime = latest.getNextTrigger();
			stats.nextProfileName = latest.getPresetName();
			// nextProfileId takes the first preset id, and stays unset when the array is null or
			// empty.
			if ((latest.PresetIds != null) && (latest.PresetIds.length > 0 ))
				stats.nextProfileId = latest.PresetIds[0];
		}
		
		return stats;
	}
	
	/**
	 * spec is either a bare transmitter id or "id:channel". For example, "tx7:2" previews tx7 on
	 * channel 2, and "tx7" uses channel 1. A non-numeric channel throws NumberFormatException, and
	 * returns null when the transmitter is unknown or powered off.
	 */
	public Preview getPreview(String owner, long taskId, long ctxId, String spec) 
	{
		String[] parts = spec.split(":");
		String videoId = spec;
		int ch = 1;
		
		if (parts.length > 1)
		{
			videoId = parts[0];
			ch = Integer.parseInt(parts[1]);
		}
		
		TransmitterDevice tx = findTransmitter(videoId);
		if (tx != null && tx.isPowerOn())
			return previewService.startPreview(tx, taskId, ctxId, owner, ch);
		
		return null;
	}
	
	/**
	 * Three cases. An empty name removes the account. A non-empty name with a known id renames and
	 * saves it. Otherwise a new account is created with an empty id. On removal the removed object
	 * (or null if the id was unknown) is returned.
	 */
	public IntStringDevice saveAccount(String owner, String id, String name) throws ServiceException 
	{
		IntStringDevice a = StringUtil.isEmpty(id) ? null : 
										(IntStringDevice)this.accounts.getById(id);
		
		// an empty name removes the account and moves its devices to the current account
		if ( StringUtil.isEmpty(name))
		{
			// Relocation runs even if no account with this id exists, so any device still pointing
			// at the id is moved to the current account.
			synchronized ( locationLock)
			{
				String targetId = this.currentAccount.getId();

				for ( RxDevice rx : receivers.values())
				{
					String location = rx.getLocationId();
					if ( location != null && location.equals(id))
					{
						rx.setLocationId(targetId);
						receivers.replaceItem(rx);
					}
				}
				
				for ( TransmitterDevice tx : transmitters.values())
				{
					String location = tx.getLocationId();
					if ( location != null && location.equals(id))
					{
						tx.setLocationId(targetId);
						transmitters.replaceItem(tx);
					}
				}
				
				for ( DeviceTarget tg : targets.values())
				{
					String location = tg.getLocationId();
					if ( location != null && location.equals(id))
					{
						tg.setLocationId(targetId);
						targets.updateTarget(tg);
					}
				}
				
				for ( Device wall : videoWalls.values())
				{
					String location = wall.getLocationId();
					if ( location != null && location.equals(id))
					{
						wall.setLocationId(targetId);
						videoWalls.replaceItem(wall);
					}
				}
				
				// The VM index is repointed inside the same lock, so it matches the device records
				// saved above.
				ServerMain.getVmManager().updateLocId(id, targetId);
			}

			// The account is deleted only after everything that referenced it has been moved.
			if ( a != null)
				this.accounts.removeById(id);
		}
		else if ( a != null)
		{
			a.setName(name);
			a = (IntStringDevice)this.accounts.replaceItem(a);
		}
		else
		{
			a = (IntStringDevice)this.accounts.addNew( new IntStringDevice("",name,""));
		}
		
		return a;
	}
	
	public IntStringDevice[] getAccounts(String owner) throws ServiceException
	{
		return (IntStringDevice[])this.accounts.ensureLoaded();
	}
	
	public IntStringDevice getAccountById(String caller, String id)
	{
		return (IntStringDevice)this.accounts.getById(id);
	}
	
	public IntStringDevice findAccountByName(String caller, String name)
	{
		return this.accounts.findByName( name );
	}
	
	public IntStringDevice addAccount(String caller, IntStringDevice a) throws ServiceException
	{
		return (IntStringDevice)this.accounts.addNew(a);
	}
	
	public IntStringDevice getCurrentAccount()
	{
		return this.currentAccount;
	}
	
	/**
	 * Falls back to 1 when the current id is not numeric or currentAccount is null; the catch
	 * covers both. For example, id "3" gives 3 and "abc" gives 1.
	 */
	public int getCurrentAccountId()
	{
		int acctId = 1;
		try
		{
			acctId = Integer.valueOf(this.currentAccount.getId());
		}
		catch ( Exception e)
		{
			e.printStackTrace();
		}
		
		return acctId;
	}
	
	/**
	 * Returns the current account's name when id is empty, unknown, or the lookup throws.
	 */
	public String getAccountName( String id)
	{
		if (! StringUtil.isEmpty(id))
		{
			try {
				IntStringDevice acc = (IntStringDevice)this.accounts.getById(id);
				if ( acc != null)
					return acc.getName();
			} catch (ServiceException e) {
				e.printStackTrace();
			}
		}
		
		return this.currentAccount.getName();
	}
	
	/**
	 * Find-or-create by name: an unknown name adds a new account. Returns null for an empty name,
	 * a failed insert or a ServiceException.
	 */
	public String getAccountId( String name)
	{
		if (! StringUtil.isEmpty(name))
		{
			try {
				IntStringDevice acc = findAccountByName(null,name);
				if ( acc == null)
					acc = addAccount(null, new IntStringDevice("", name, ""));
				if ( acc == null)
					return null;
				return acc.getId();
			} catch (ServiceException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * Subscriber method for the event bus; only events with bit 0x400 set in the changed mask
	 * schedule a StateChangeTask for each receiver.
	 */
	@Subscribe 
	public void onEvent(GlobalStateEvent event)
	{
		if ((event.getChanged() & 0x400) != 0 )
			for (RxDevice rx : receivers.values())
				ServerMain.dispatchTask(new StateChangeTask(this, rx));
	}
	
	public String[] getDeviceIds()
	{	
		RxDevice[] clients = findLoginRequiredClients();
		String[] ids = new String[clients.length];
		int i = 0;
		for ( RxDevice rx : clients) {
			ids[i++] = rx.getId();
		}
		
		return ids;
	}
	
	/**
	 * ids is the complete set of receivers that should require login. Listed receivers not yet
	 * requiring it get loginRequired=1; unlisted receivers that currently require it get 0;
	 * unknown ids are skipped. Example: A(on), B(off), C(on) with ids [A,B] sets B to 1 and C to
	 * 0, leaving A untouched. A null array changes nothing, while an empty array clears every
	 * receiver.
	 */
	public void setLoginRequiredReceivers(String[] ids, String owner)
	{
		if ( ids == null)
			return;
		
		Set<RxDevice> clients = new HashSet<RxDevice>();
		Set<RxDevice> others = new HashSet<RxDevice>(receivers.values());
		
		for ( String id : ids)
		{
			RxDevice rx = getReceiver(id);
			if ( rx != null)
			{
				if ( ! rx.isLoginRequired())
					clients.add(rx);
				
				others.remove(rx);
			}
		}
		
		if ( clients.size() > 0)
		{
			QueryParams attrs = new QueryParams();
			attrs.put("loginRequired","1");
			applyParamsAndRun(clients.toArray(new RxDevice[0]), attrs, owner);
		}
		
		// Drops unlisted receivers that already have login off, so only real changes are sent.
		Iterator<RxDevice> itor = others.iterator();
		while ( itor.hasNext() )
		{
			if (! itor.next().isLoginRequired())
				itor.remove();
		}

		if ( others.size() > 0)
		{
			QueryParams attrs = new QueryParams();
			attrs.put("loginRequired","0");
			applyParamsAndRun(others.toArray(new RxDevice[0]), attrs, owner);
		}
	}
	
	/**
	 * Fills dict with every loaded transmitter's EDID and returns the value shared by powered-on
	 * transmitters: -1 if none is on, the common value if all agree, 0 if they differ. Example: on
	 * values 5,5 give 5, and 5,7 give 0. After a ServiceException, dict may be partial.
	 */
	public int loadEdids( HashMap<String,Integer> dict)
	{
		int edid = -1;
		try
		{
			dict.clear();
			TransmitterDevice[] devices = (TransmitterDevice[])transmitters.ensureLoaded();
			if ( devices != null)
			{
				for ( TransmitterDevice tx : devices)
				{
					if ( tx != null)
					{
						int v = tx.getEdid();
						dict.put(tx.getId(), v);
						// Once the result is 0 it stays 0, so later transmitters are no longer
						// compared.
						if (( edid != 0) && tx.isPowerOn())
						{
							if ( edid == -1)
								edid = v;
							else if ( edid != v)
								edid = 0;
						}
					}
				}
			}
		}
		catch (ServiceException e)
		{
			e.printStackTrace();
		}
		
		return edid;
	}
	
	/**
	 * Only records edid in dict for transmitters whose matchesProperty check is positive; nothing
	 * is sent to devices here. Any exception ends the loop, leaving dict partly updated.
	 */
	public void setEdidForAll( HashMap<String,Integer> dict, int edid)
	{
		try
		{			
			for ( TransmitterDevice tx : (TransmitterDevice[])transmitters.ensureLoaded())
			{
				if ( tx != null)
				{
					if ( tx.matchesPropertyValue("Edid",edid) > 0)
						dict.put(tx.getId(), edid);
				}
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Same as loadEdids, but stores values as decimal strings; the return is still the int
	 * summary.
	 */
	public int loadEdidStrings( Map<String,String> dict)
	{
		int edid = -1;
		try
		{
			dict.clear();
			TransmitterDevice[] devices = (TransmitterDevice[])transmitters.ensureLoaded();
			if ( devices != null)
			{
				for ( TransmitterDevice tx : devices)
				{
					if ( tx != null)
					{
						int v = tx.getEdid();
						String s = Integer.toString(v);
						dict.put(tx.getId(), s);
						if (( edid != 0) && tx.isPowerOn())
						{
							if ( edid == -1)
								edid = v;
							else if ( edid != v)
								edid = 0;
						}
					}
				}
			}
		}
		catch (ServiceException e)
		{
			e.printStackTrace();
		}
		
		return edid;
	}
	
	/**
	 * Sends an "edid" attribute only to known, powered-on transmitters that accept the value and
	 * do not already have it, so repeated calls with the same map send nothing new.
	 */
	public void applyEdids( HashMap<String,Integer> dict, String caller)
	{
		if ( dict == null || dict.size() == 0)
			return;
		
		for ( Map.Entry<String, Integer> entry : dict.entrySet()) {
			String id = entry.getKey();
			int edid = entry.getValue().intValue();
			if ( id == null)
				continue;
				
			TransmitterDevice tx = findTransmitter(id);
			if ( tx != null && tx.isPowerOn() &&
				 tx.matchesPropertyValue("Edid", edid) > 0 && 
				 tx.getEdid() != edid)
			{
				QueryParams attrs = new QueryParams();
				attrs.put("edid", Integer.toString(edid));
				applyParamsToDevice(tx, attrs);
			}
		}
	}
	
	public ResultCode applyMenuActions(String caller, MenuActions menu)
	{
		// A missing openWizard entry counts as disabled.
		boolean openWizard = false;
		if (menu.openWizard != null)
			openWizard = menu.openWizard.enabled;
		ServerMain.getWizardSettings().setOpenWizard(caller, openWizard);
		
		if (menu.addDevices != null)
		{}
		
		if (menu.removeDevices != null)
		{}
		
		return ResultCode.SUCCESS;
	}

	/**
	 * Returns SUCCESS only after both devices are found, the new one is powered on and both are
	 * the same kind. Failures post event 305 and successes post 304 to the caller's session.
	 */
	public ResultCode replaceDevice( String caller, String oldDeviceId, String newDeviceId)
	{
		ResultCode rc = ResultCode.SUCCESS;
		DeviceBase2 oldDevice = null, newDevice = null;
		
		// Before the failure event is built, a null old id is replaced by ""; otherwise the new id
		// is. If both are null, only oldDeviceId becomes "".
		if ( oldDeviceId == null || newDeviceId == null)
		{
			if ( oldDeviceId == null)
				oldDeviceId = "";
			else
				newDeviceId = "";
			
			rc = ResultCode.PARAMETERS_ERROR;
		}
		else if ( oldDeviceId.equals(newDeviceId))
			rc = ResultCode.NOTHING_TO_DO;
		else
		{
			oldDevice = getDeviceById(oldDeviceId);
			if ( oldDevice == null)
				rc = ResultCode.DEVICE_NOT_FOUND;
			else
			{
				newDevice = getDeviceById(newDeviceId);
				if ( newDevice == null)
					rc = ResultCode.DEVICE_NOT_FOUND;
			}
		}

		if ( rc != ResultCode.SUCCESS)
		{
			eventBus.enqueueForSession( new ResultEvent(305, oldDeviceId, newDeviceId, rc), caller);
			return rc;
		}
		
		boolean rebuilt = false;
		
		// A receiver can only replace a receiver and a transmitter only a transmitter; this check
		// also lets the later casts rely on the old device's kind.
		if (! newDevice.isPowerOn())
			rc = ResultCode.DEVICE_IS_OFFLINE;
		else if ( oldDevice.isReceiver() != newDevice.isReceiver())
			rc = ResultCode.OPERATION_NOT_ALLOWED;
		else
		{
			// An unmanaged replacement is added first; if that throws, the error is only printed
			// and the replacement continues.
			if (! newDevice.isManaged() ) {
				try 
				{
					addDeviceInternal(caller, newDevice);
				} 
				catch (ServiceException e) {
					e.printStackTrace();
				}
			}
			
			QueryParams props = oldDevice.getPropertiesToReplace();
			String code = oldDevice.getStringProperty("KBC");
			// The old device's KBC property is carried over only when non-empty.
			if ( StringUtils.isNotEmpty(code))
				props.put("KBC", code);

			// Bit 4 of copySettingsFrom's result marks the new device for a delayed reconnect
			// (delay 2000) once the rest succeeds.
			rebuilt = (newDevice.copySettingsFrom(oldDevice) & 4 ) != 0;
			rc = applyParamsToDevice(newDevice, props);
		}
		
		if (rc == ResultCode.SUCCESS)
		{
			eventBus.enqueueForSession(new ResultEvent(304, oldDevice, newDevice, rc), caller);
			
			// Receivers are rewritten in preset receiver links, group membership and permissions;
			// transmitters get their state copied, preset target ids rewritten and permissions
			// moved.
			if ( newDevice.isReceiver())
			{
				updateSinkLinks( caller, oldDeviceId, newDeviceId);
				updateGroupMembers(caller, oldDeviceId, newDeviceId);
				permissions.moveRecordJ( caller, oldDeviceId, newDeviceId);
			}
			else
			{
				try 
				{
					replaceTransmitter( (TransmitterDevice)oldDevice, (TransmitterDevice)newDevice, caller );
				} 
				catch (ServiceException e) 
				{
					e.printStackTrace();
				}
				
				pushGroupNotify( caller, oldDeviceId, newDeviceId);
				permissions.moveRecord( caller, oldDeviceId, newDeviceId);
			}

			try
			{			
				// Change handling is applied to the old device object after its references have
				// moved to the new id.
				if ( oldDevice.isReceiver())
					unmanageReceiver((RxDevice)oldDevice, caller);
				else
					unmanageTransmitter( (TransmitterDevice)oldDevice, caller);
			} 
			catch (ServiceException e)
			{
				e.printStackTrace();
			}		
			
			if ( rebuilt)
			{
				DeviceBase2[] params =new  DeviceBase2[1];
				params[0] = newDevice;
				scheduleReboot(params, 2000, false);
			}
		}
		else
		{
			eventBus.enqueueForSession( new ResultEvent( 305, oldDevice, newDevice, rc), caller);
		}
		
		return rc;
	}

	/**
	 * Replaces only the first match in each group, and saves a group only when a match was found
	 * (the loop breaks early, leaving i below the length).
	 */
	private void updateGroupMembers(String caller, String oldDeviceId, String newDeviceId) {
		try {
			RxGroup[] all = getAllGroups();
			if ( all == null || all.length == 0)
				return;
			
			for ( RxGroup group : all) {
				String[] ids = group.getMemberIds();
				int i = 0;
				for ( ;i < ids.length; i ++)
					if (StringUtil.isEqual((Object)ids[i], (Object)oldDeviceId)) {
						ids[i] = newDeviceId;
						break;
					}
				
				if ( i < ids.length)
					updateGroup(caller, group);
			}
		} catch (ServiceException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rewrites target ids in every loaded video-wall preset and saves only those whose
	 * replaceTargetId reported a change.
	 */
	private void pushGroupNotify( String caller, String oldDeviceId, String newDeviceId)
	{
		
		try
		{
			Device[] presets = (Device[])videoWalls.ensureLoaded();
			if ( presets == null)
				return;
			
			for ( Device p : presets)
			{
				if (p.replaceTargetId(oldDeviceId, newDeviceId))
					replacePreset(caller, p, false);
			}
		}
		catch ( ServiceException ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Same pattern as pushGroupNotify, but for receiver ids in the presets.
	 */
	private void updateSinkLinks( String caller, String oldDeviceId, String newDeviceId)
	{
		try
		{
			Device[] presets = (Device[])videoWalls.ensureLoaded();
			if ( presets == null)
				return;
			
			for ( Device p : presets)
			{
				if (p.replaceRxId(oldDeviceId, newDeviceId))
					replacePreset( caller, p, false);
			}
		}
		catch ( ServiceException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the layout entry from the first video-wall item containing the receiver, or null if
	 * none does.
	 */
	public DisplayTarget findDeviceInfo( String id)
	{
		for ( Device info : videoWalls.values())
		{
			DisplayTarget pair = info.getLayoutForRxId(id);
			if ( pair != null)
				return pair;
		}
		
		return null;
	}
	
	public String getDeviceInfoText( RxDevice device)
	{
		if ( device != null)
		{
			DisplayTarget pair = findDeviceInfo(device.getId());
			if ( pair != null)
				return pair.toString();
		}

		return null;
	}
	
	/**
	 * Does nothing when target redundancy is disabled in settings. One warning is raised if status
	 * is positive and any list contains the transmitter. tx.getId() runs before the try, so a null
	 * tx throws.
	 */
	public void updateRedundancy(TransmitterDevice tx, int status)
	{
		String txId = tx.getId();
		
		try 
		{
			if (! ServerMain.getSettings().getTargetRedundancysEnable())
				return;
			
			TargetRedundancy redundancy = store.getTargetRedundancy(txId);
			MultiViewTarget[] items = redundancy.getLists();
			
			boolean alarm = false;
			
			for ( int i = 0; i < items.length; i ++) {
				MultiViewTarget item = items[i];
				if (status > 0 && (!alarm) && item.containsTx(txId) )
					alarm = true;
				
				// For each list holding the transmitter, that list's first receiver is reconnected
				// to the target at the transmitter's index. For example, with targets [T1,T2] and
				// the tx at index 1, the receiver reconnects to T2.
				int index = item.indexOfTx(0, txId);
				if ( index >= 0) {
					RxDevice rx = getReceiver(item.getRxIds()[0]);
					DeviceTarget tg = getTarget(item.getTargetIds()[index]);
					if ( rx != null && tg != null) 
						rx.reconnectTo(tg);
				}
			}
			
			if ( alarm)
				eventBus.enqueue(WarningEvent.createRedundancyWarning(tx, status, redundancy.getAlarm()));
		}
		catch (ServiceException e){}
	}
	
	/**
	 * If a target shares a PC with this transmitter, all of that target's video slots are rebound;
	 * otherwise only the transmitter's own bound target is.
	 */
	public void bindTransmitter( TransmitterDevice device)
	{
		DeviceTarget target = findSamePcDevice(device.getId());
		if ( target == null)
			bindBoundTarget(device);
		else
			bindTargetVideos(target);
	}
	
	/**
	 * Powered-off devices are skipped; the device always goes into slot 0.
	 */
	private void bindBoundTarget( TransmitterDevice device)
	{
		if ( device == null || (! device.isPowerOn()))
			return;
		
		DeviceTarget target = device.getBoundTarget();
		if ( target != null)
		{
			target.bindTxSlot(0, device);
			
			// find and start run under the same lock, so an existing task is retargeted instead of
			// a second one being started.
			synchronized (DelayedTask.class)
			{
				TransmitterTargetTask etask = (TransmitterTargetTask)DelayedTask.findPending(device, TransmitterTargetTask.class);
				if ( etask == null)
					new TransmitterTargetTask( this, device, target).start();
				else
					etask.setTarget(target);
			}
		}
	}

	/**
	 * Fills four slots: the first `channels` slots get the transmitter found for each combined id,
	 * and the rest are cleared with null. Tasks start only for transmitters that were found and
	 * are powered on.
	 */
	private void bindTargetVideos( DeviceTarget target)
	{
		int channels = target.getSamePcTxSize();
		String[] ids = target.getVideoGroupCombinedIds();
		TransmitterDevice[] devices = new TransmitterDevice[channels];
		
		for (int i = 0; i < 4; i ++) {
			if ( i < channels) {
				devices[i]= findTransmitter(ids[i]);
				target.bindTxSlot(i, devices[i]);
			}
			else
				target.bindTxSlot(i, null);
		}
		
		for (int i = 0; i < channels; i ++)
		{
			if ( devices[i] == null || (! devices[i].isPowerOn()))
				continue;
			
			synchronized (DelayedTask.class)
			{
				TransmitterTargetTask task = (TransmitterTargetTask)DelayedTask.findPending(devices[i], TransmitterTargetTask.class);
				if ( task == null)
					new TransmitterTargetTask( this, devices[i], target).start();
				else
					task.setTarget(target);
			}
		}
	}
	
	/**
	 * Models with no net-link ports are ignored. An existing task for this device gets the new
	 * values and controller id; otherwise a new task is started under the shared EntityHolder
	 * lock.
	 */
	public void setNetLinks( DeviceBase2 device, short[] values, int controllerId)
	{		
		if ( device.getDeviceModel().getNetLinkPortCount() == 0) 
			return;
		
		try
		{
			synchronized (DelayedTask.class) {
				NetLinksUpdateTask task = (NetLinksUpdateTask)DelayedTask.findPending(device, NetLinksUpdateTask.class);
				if ( task == null) 
					new NetLinksUpdateTask( this, device, values, controllerId).start();
				else 
					task.update(values, controllerId);
			}
		} 
		catch( Exception e)
        {
        	logger.warn(" Exception: " +  e.getMessage());
        }
	}
	
	/**
	 * Keeps the high byte of each value and zeroes the low byte; for example, 0x1234 becomes
	 * 0x1200. The result is sent with controller id 2.
	 */
	public void updateNetLinks( DeviceBase2 device)
	{		
		try
		{
			if ( device.getDeviceModel().getNetLinkPortCount() == 0) 
				return;
			
		    short[] baseValues = device.getNetLinks();
		    if ( baseValues != null)
		    {
		    	int length = baseValues.length;
		    	short[] values = new short[length];
		    	for (int i = 0; i < length; i ++)
		    		values[i] = (short)( baseValues[i] & 0xFF00);
		    	setNetLinks( device, values, 2);
		    }
		}
		catch( Exception e)
        {
           logger.warn(" Exception: " +  e.getMessage());
        }
	}
	
	/**
	 * Back values are passed through unchanged with controller id 3.
	 */
	public void updateBackNetLinks(DeviceBase2 device)
	{
	   try
		{
		   if ( device.getDeviceModel().getNetLinkPortCount() == 0) 
				return;
			
		    short[] values = device.getBackNetLinks();
		    if ( values != null)
		    	setNetLinks( device, values, 3);
		}
		catch( Exception e)
	    {
	  		logger.warn(" Exception: " +  e.getMessage());
	  	}
	}

	/**
	 * Updates the DI status with a null array and controller id 2.
	 */
	public void refreshDIStatus(DeviceBase2 device)
	{
		device.getDIStatus();
		device.updateDIStatus((int[])null, 2);
	}
	
	public void refreshBackDIStatus(DeviceBase2 device)
	{
		device.updateDIStatus(device.getBackDIStatus(), 3);
	}
	
	/**
	 * Same find-or-start task pattern as setNetLinks, but with no port-count check.
	 */
	public void setDIStatus(DeviceBase2 device, int[] values, int controllerId)
	{
		synchronized (DelayedTask.class)
		{
			DiStatusUpdateTask task = (DiStatusUpdateTask)DelayedTask.findPending(device, DiStatusUpdateTask.class);
			if ( task == null) 
				new DiStatusUpdateTask( this, device, values, controllerId).start();
			else 
				task.update(values, controllerId);
		}
	}

	/**
	 * The status is applied and alert 281 raised only when isPowerSupplyChanged reports a change;
	 * exceptions are logged as warnings.
	 */
	public void setLinkStatus( DeviceBase2 device, short[]status, int controllerId)
	{
		if ( device.getDeviceModel().getLinkStatusPortCount() == 0 ){
			return;
		}
		
		 try
		 {
			if ( isPowerSupplyChanged(device, status) ){
			    device.applyLinkStatus(status, controllerId);
			    eventBus.alertDevice(281,device);
		    }
		 }
		 catch( Exception e)
		 {
		    	logger.warn(" Exception: " +  e.getMessage());
		 }
	}


	public static int checkcount=0;
	public static final Byte DEVID_UNKNOWN=1;
	public static final Byte ROLE_RX=2;
	public static final Byte ROLE_RX_POWERED=0x10;//=16
	public static final Byte ROLE_RX_LOG_REQUIRED = 0x11;
	public static final Byte ROLE_RX_NO_LOG_REQUIRED=0x12;
	public static final Byte ROLE_TX_POWERED=0x20;
	public static final String RXID_NULL="0000000000000000";
	public static final int DEV_LINKSTATE_2=0x02;
	public static final int DEV_TYPE_64=0x40;
	public static final int DEV_TYPE_128=0x80;
	public static final int DEV_TYPE_256=0x100;
	public static final int MaxCHANNEL=5;
	public static final int RX_ROLE_ICS=9;
	public static final int MAXID_2147483647=Integer.MAX_VALUE;
	public static final int MINID_2147483642=Integer.MAX_VALUE-5;
	public static final int RS485=0x8000;
	public static final int JCF_2147483647=Integer.MAX_VALUE;
	public static final int JCF_2147483646=Integer.MAX_VALUE-1;
	public static final int JCF_2147483645=Integer.MAX_VALUE-2;
	 
	
	private boolean isPowerSupplyChanged(DeviceBase2 dev, short[] pwr) {
		boolean b = false;
		if (pwr == null)
			return false;
		short[] pwr1 = dev.getPowerSupply();
		if (pwr1 == null)
			pwr1 = new short[pwr.length];
		int uType = 0;
		for (int i = 0; i < pwr.length; i++) {
			uType = ((pwr[i] & 0xff00) >> 8);
			if (uType < 1 || uType > 4)
				continue;
			int uNew = pwr[i] & 0xff;
			int uOld = pwr1[i] & 0xff;
			if (uNew != uOld) {
				b = true;

				if (uNew == 0x00 || uNew == 0x02) {
					if (uOld == 0x01){
						eventBus.enqueueForSession(new DcJackEvent(325, dev, uType), "");

					}
				}

			}
		}
		try {
			System.err.println("-----> judge isPowerSupplyChanged(" + dev.getIpStr() + ") " + "new:" + StringUtil.format(pwr) + " old:" + StringUtil.format(pwr1)
			 + " return:" + b);
		} catch (Exception e) {
		}

		return b;
	}
	
	public void reportPowerSupply(DeviceBase2 dev) {
		try {
			if (dev.getDeviceModel().getPowerSupplyCount() == 0)
				return;
			short[] pwr = dev.getPowerSupply();			
			if(pwr == null)
				return;
			short[] powerAlwaysOn = new short[pwr.length];
			for(int i = 0; i < pwr.length; i++)
			{
				powerAlwaysOn[i] =	(short) (pwr[i] | 0xFF);
			}
			setLinkStatus(dev, powerAlwaysOn, 2);
		} catch (Exception e) {
			logger.warn(" Exception: "+e.getMessage());
		}
	}
	
	public void reportSensorState(DeviceBase2 dev) {
		 setLinkStatus(dev, dev.getSensorStates(), 3);
	}
	
	public void updateAlarmData(DeviceBase2 dev, byte[] uAlarm) {
		try {
			boolean changed = true;
			byte[] alarm = dev.getTxAlarm();
			if (alarm != null) {
				int i = 0;
				while (i < uAlarm.length && alarm[i] == uAlarm[i])
					i++;
				if (i == uAlarm.length)
					changed = false;
			}

			if (changed) {
				dev.setTxAlarm(uAlarm);
				if(uAlarm[8]==1)				
					eventBus.alertDevice(326, dev);
				else
					eventBus.alertDevice(327, dev);
			}
			
			
			RxDevice[] rxs = getActiveReceivers();
			for (int i = 0; i < rxs.length; i++) {
				startReceiverTask((DeviceBase2)rxs[i], "UpdateRxTxsAlarm");
			}
		} catch (Exception e) {
			logger.warn(" Exception: "+e.getMessage());
		}

	}
	
	public void startReceiverTask(DeviceBase2 d, String tag) {
		RxDevice rx = null;
		if (d instanceof TransmitterDevice) {
			rx = ((TransmitterDevice) d).getBiTReceiver();
		} else
			rx = (RxDevice) d;
		if (rx == null)
			return;
		synchronized (DelayedTask.class) {
			if (DelayedTask.findPending(rx, ReceiverAlarmTask.class) == null)
				new ReceiverAlarmTask(this, rx, tag).start();
		}
	}
	
	public String[] getReceiverIds() {
		RxDevice[] rxs = findNonLoginRequiredClients();
		String[] ret = new String[rxs.length];
		int i = 0;
		for (RxDevice rx : rxs)
			ret[i++] = rx.getId();
		return ret;
	}
	
	public void startStreamTask(ClientProxy proxy) {
		if (proxy == null)
			return;
		synchronized (ScheduledTask.class) {
			if (!ScheduledTask.isScheduled(proxy, ReconnectTimer.class))
				new ReconnectTimer(this, proxy).start();
		}
	}
	
	public void startMrMonitors() {
		try {
			RxDevice[] rxs = getActiveReceivers();
			for(RxDevice rx : rxs) {
				if(rx.isMRReceiver()) {
					synchronized (TimedTask.class) {
						if(!TimedTask.hasTask(rx, VmPollTask.class)) {
							new VmPollTask(rx).start();
						}
					}
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void startDeviceRefreshTask(ClientProxy proxy) {
		if (proxy == null)
			return;
		synchronized (DelayedTask.class) {
			if (DelayedTask.findPending(proxy, DeviceRefreshTask.class) == null)
				new DeviceRefreshTask(this, proxy).start();
		}
	}

	public void startRefreshTimer(ClientProxy proxy) {
		if (proxy == null)
			return;
		synchronized (ScheduledTask.class) {
			if (!ScheduledTask.isScheduled(proxy, RefreshTimer.class))
				new RefreshTimer(this, proxy).start();
		}
	}
	
	public void closeSessions(boolean isAdmin) {
		RxDevice[] rxs = getPoweredReceivers();
		ClientProxyRegistry status = ServerMain.getClientProxyRegistry();
		for (int i = 0; i < rxs.length; i++) {
			ClientProxy proxy = status.getProxyById(rxs[i].getId());
			if (proxy == null)
				continue;
			String sessionId = proxy.getSessionId();
			if (StringUtils.isNotEmpty(sessionId)) {
				if (isAdmin || isAdminSession(sessionId)) {
					startStreamTask(proxy);
				}
			}
		}
	}

	public void disconnectSessions(boolean isAdmin) {
		RxDevice[] rxs = getPoweredReceivers();
		ClientProxyRegistry status = ServerMain.getClientProxyRegistry();
		for (int i = 0; i < rxs.length; i++) {
			ClientProxy proxy = status.getProxyById(rxs[i].getId());
			if (proxy == null)
				continue;
			String sessionId = proxy.getSessionId();
			if (StringUtils.isNotEmpty(sessionId)) {
				if (isAdmin || isAdminSession(sessionId)) {
					startDeviceRefreshTask(proxy);
				}
			}
		}
	}

	public void releaseSessions(boolean isAdmin) {
		RxDevice[] rxs = getPoweredReceivers();
		ClientProxyRegistry status = ServerMain.getClientProxyRegistry();
		for (int i = 0; i < rxs.length; i++) {
			ClientProxy proxy = status.getProxyById(rxs[i].getId());
			if (proxy == null)
				continue;
			String sessionId = proxy.getSessionId();
			if (StringUtils.isNotEmpty(sessionId)) {
				if (isAdmin || isAdminSession(sessionId)) {
					startRefreshTimer(proxy);
				}
			}
		}
	}

	// true only for a logged-in user who is not an administrator
	private boolean isAdminSession(String sessionId) {
		User user = sessionManager.getLoginUserBySessionId(sessionId);
		if (user == null || user.isAdmin())
			return false;

		return true;
	}
	
	public DeviceTarget[] filterTargets(RxDevice c, DeviceTarget[] tgs, String from) {
		if (tgs == null || tgs.length == 0)
			return tgs;
		String rxID = c.getId();
		String type = c.getDevKtype();
		try {
			System.err.println("----before filter_Targets: rxID" + rxID + "(" + c.getIpStr() + " type," + type + ") length=" + tgs.length
					+ "    KE/KX Filter From = " + from);
		} catch (Exception e) {
		}
		if(from.startsWith("Event")) {		
		}

		Object obj = resolveFilterTarget(c);
		if (obj == null)
			return null;
		DeviceTarget[] xtgs = new DeviceTarget[tgs.length];

		int count = 0;
	
		for (DeviceTarget xtg : tgs) {
			if (isTargetAllowed(type, obj, xtg))
				xtgs[count++] = xtg;
		}
		DeviceTarget[] trgs = Arrays.copyOf(xtgs, count);
		try {
			System.err.println("----after filter_Targets: rxID=" + rxID + "(" + c.getIpStr() + ") length=" + trgs.length);
		} catch (Exception e) {
		}
		return trgs;
	}

	private boolean matchesMemberGroup(RxGroup g, DeviceTarget trg) {
		// check receiver and transmitter type.
		String[] xtgids = new String[4];
		xtgids[0] = trg.getVideoId();
		for (int i = 0; i < 3; i++)
			xtgids[i + 1] = trg.getVideoGroup(i);
		String[] rxids = g.getMemberIds();
		for (int i = 0; i < 4 && i < rxids.length; i++) {
			String rxid = rxids[i];
			String vidid = xtgids[i];
			if (rxid == null || vidid == null)
				continue;
			RxDevice rx = getReceiver(rxid);
			TransmitterDevice videoDev = getTransmitter(vidid);
			if (rx == null || videoDev == null)
				continue;
			if (!rx.getDevKtype().equalsIgnoreCase(videoDev.getDevKtype()))
				return false;
		}
		return true;
	}

	private boolean matchesVideoDevice(RxDevice rx, DeviceTarget trg) {
		TransmitterDevice videoDev = getTransmitter(trg.getVideoId());
		if (rx == null || videoDev == null)
			return true;
		if (!rx.getDevKtype().equalsIgnoreCase(videoDev.getDevKtype()))
			return false;
		return true;
	}

	private Object resolveFilterTarget(DeviceBase2 c) {
		RxDevice rx = null;
		if (c instanceof TransmitterDevice) {
			rx = ((TransmitterDevice) c).getBiTReceiver();
		} else
			rx = (RxDevice) c;
		if (rx == null)
			return null;
		String rxid = rx.getId();
		try {
			Device videowall = findVideoWall(rxid);
			if (videowall != null)
				return videowall;
		} catch (ServiceException e1) {
			e1.printStackTrace();
		}
		RxGroup group = null;
		try {
			group = findGroup(rxid, 1);
		} catch (ServiceException e1) {
			e1.printStackTrace();
		}
		if (group != null)
			return group;
		return rx;
	}

	private boolean isTargetAllowed(String type, Object obj, DeviceTarget trg) {
		if (!trg.isMultiViewTarget()) {
			if (trg.getDevKtype().equalsIgnoreCase(type))
				return true;
			return false;
		}

		if (obj instanceof RxDevice) {
			if (!matchesVideoDevice((RxDevice) obj, trg))
				return false;
			return true;
		}
		if (obj instanceof RxGroup) {
			if (!matchesMemberGroup((RxGroup) obj, trg))
				return false;
			return true;
		}
		return false;
	}
	
	public Connection2[] filterRxPullStreams(DeviceBase2 c, Connection2[] cs, String from) {
		if(cs==null||cs.length==0)
			return cs;		
		System.err.println("----before filter_RxPullStreamConnection:  length=" + cs.length);
		Object obj=resolveFilterTarget(c);
		if(obj==null)
			return null;
		int count=0;
		Connection2[] xtgs = new Connection2[cs.length];
		for(Connection2 x:cs) {
			DeviceTarget t=x.getTarget();
			if(x.getRxId().equals(c.getId())) continue;

			if(isTargetAllowed(c.getDevKtype(), obj, t))
				xtgs[count++]=x;
		}
		
		Connection2[] trgs = Arrays.copyOf(xtgs, count);
		try {
			 
			System.err.println("----after filter_RxPullStreamConnection:  length=" + trgs.length);
		} catch (Exception e) {
		}
		return trgs;
		
	}
	
	public RxDevice[] filterRxPushReceivers(RxDevice rx, RxDevice[] rs, String from) {
		if (rs == null || rs.length == 0)
			return rs;
		System.err.println("----before filter_RxPushReceiver:  length=" + rs.length);
		String targetId = rx.getConnecting().getTargetId();
		DeviceTarget target = null;
		try {
			target = (DeviceTarget) targets.getById(targetId);
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}
		
		 
		int count = 0;
		RxDevice[] xtgs = new RxDevice[rs.length];
		Object obj;
		for (RxDevice x : rs) {
			if (x.getId().equals(rx.getId()))
				continue;
			obj = resolveFilterTarget(x);
			if (obj == null)
				continue;
			
			if(obj instanceof RxDevice) {
				RxDevice rr=(RxDevice)obj;
				if(rr.isMRReceiver()&&rr.getmrWorkingMode()==1)
					continue;
					
			}
			
			 
			if (isTargetAllowed(x.getDevKtype(), obj, target))
				xtgs[count++] = x;
			 
		}
		RxDevice[] trgs = Arrays.copyOf(xtgs, count);
		try {
			System.err.println("----after filter_RxPushReceiver:  length=" + trgs.length);
		} catch (Exception e) {
		}
		return trgs;
	}
	
	public ResultCode saveAlarmFile(DeviceBase2 tx, String fname, byte[] data) {
		try {
			if (store.saveDeviceData(tx, fname, data) == ResultCode.SUCCESS) {
				tx.setAlarmDataExist(1);
				tx.setAlarmFileName(fname);
				return ResultCode.SUCCESS;
			}
		} catch (ServiceException e) {
			e.printStackTrace();
		}
		return ResultCode.FAIL;
	}
	
	public Preview queryRecords(String txid, long ms, long me, String w) {
		
		String rxid = w;
		int rxIndex = 1;
		String[] ids = w.split(":");
		if (ids.length > 1) {
			rxid = ids[0];
			rxIndex = Integer.parseInt(ids[1]);
		}
		RxDevice rx = findReceiver(rxid);
		if (rx == null || !rx.isPowerOn())
			return null;

		return previewService.queryRecords(rx, ms, me, txid, rxIndex);
	}
	
	public void refreshDisplay(String devid) {
		try {
			Device tvwall = findVideoWall(devid);
			if (tvwall != null) {
				dispatchWallLayout(tvwall);
			} else {
				RxGroup g = findGroupByMember(devid);
				if (g != null)
					dispatchWallLayout(g);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public void dispatchWallLayout(Object obj) {

		try {
			if (obj == null)
				return;
			String[] rxids = new String[0];
			int colmax = 0, rowmax = 0;
			if (obj instanceof Device) {
				Device tvwall = (Device) obj;
				colmax = tvwall.getTvwallParams().dimensionX;
				rowmax = tvwall.getTvwallParams().dimensionY;
				rxids = tvwall.getItems()[0].getRxids();
			} else if (obj instanceof RxGroup) {
				String[] memberIds = ((RxGroup) obj).getMemberIds();
				ArrayList<String> xids = new ArrayList<String>();
				for (int i = 0; i < memberIds.length; i++) {
					String rxid = memberIds[i];
					RxDevice rx = findReceiver(rxid);
					if (rx == null)
						continue;
					if (rx.isMRReceiver()) {
						int onlineMonitorNum = 2;
						onlineMonitorNum = rx.getmrTotalMonitorNum();
						System.err.println("MR onlineMonitorNum==" + onlineMonitorNum+"but use 2 for Now");
						xids.add(rxid + ":1");
						xids.add(rxid + ":2");
					} else if (rx.getDeviceModel().isDualMonitor()) {
						xids.add(rxid + ":1");
						xids.add(rxid + ":2");
					} else {
						xids.add(rxid);
					}
				}
				rxids = xids.toArray(new String[xids.size()]);
				colmax = rxids.length;
				rowmax = 1;

			} else
				return;
		
			// one bit per grid cell, 4 bytes per row
			byte[] grids = new byte[128];
			int count = 0;
			String rxid;
			int monitorIndex = -1;
			ArrayList<RxDevice> receivers = new ArrayList<RxDevice>();
			for (int i = 0; i < rowmax; i++)
			{
				for (int j = 0; j < colmax; j++)
				{
					if (count >= rxids.length) {
						rxid="";
					} else {
						rxid = rxids[count++];
					}

					if (rxid.length() > 0) {
						String[] ids = rxid.split(":");
						monitorIndex = -1;
						if (ids.length > 1) {
							rxid = ids[0];
							monitorIndex = Integer.parseInt(ids[1]);
						}

						RxDevice rx = findReceiver(rxid);
						if (rx == null || !rx.isPowerOn())
							continue;
						receivers.add(rx);

						int index = (i * 4 + (j / 8));
						int bit = (j % 8);
						bit = 7 - bit;
						byte ret = 0;

						if (rx.isMRReceiver()) {
							int monitorNum = 2;
							monitorNum = rx.getmrTotalMonitorNum();
							if (monitorNum == 0)
								continue;
							if (monitorNum >= 1) {
								if (monitorIndex == 1) {
									grids[index] |= (byte) (1 << bit);
								}
							}
							if (monitorNum >= 2) {
								if (monitorIndex == 2) {
									grids[index] |= (byte) (1 << bit);
								}
							}
							continue;
						}
						ret = rx.getEdidMode();
						if (monitorIndex != 2) {
							if ((ret & 0x8) == 0)
								grids[index] |= (byte) (1 << bit);
						} else if ((ret & 0x10) == 0)
							grids[index] |= (byte) (1 << bit);
					}
				}
			}

			byte[] xgrids = grids;
			for (RxDevice rx : receivers)
				ServerMain.getThreadPool().dispatch(new SendDataTask(this, rx, xgrids));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return;
	}

	public void handleSignalChange(DeviceBase2 d, byte state, byte signal) {
		try {
			if (state == 1) {
				if (signal == 2 || signal == 1)
					eventBus.alertDevice(336, d);
				else if (signal == 3)
					eventBus.alertDevice(337, d);
			}
		} catch (Exception e) {
			logger.warn(" Exception: "+e.getMessage());
		}
	}
}
