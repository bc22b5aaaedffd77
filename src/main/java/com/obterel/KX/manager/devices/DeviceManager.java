/*
 * Keeps the manager's in-memory lists of transmitters, receivers, virtual transmitters, presets,
 * video walls, groups and locations, plus a concurrent map from device id to device, and brings
 * discovered devices under management. initServices must run before anything else: it takes the
 * shared services from ServerMain, registers this object on the event bus and calls initDefaults.
 * initDefaults loads every list in order and then binds presets to video walls. Adding a device
 * runs from addDeviceByIds to addDeviceInternal, which checks free slots, validates the device and
 * notifies the session; connectDevice then sends the manager's address settings to the device.
 * Scanning broadcasts a version query from each local address, and capacity checks compare list
 * sizes against hardware limits.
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
import license.LicenseManager;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import preset.polling.PresetPollingManager;
import users.User;

public class DeviceManager {
	final static Logger logger = Log.getLogger(DeviceManager.class);
	public static int counter = 0;

	public static final Byte FLAG_1 = 0x01;
	public static final Byte FLAG_2 = 0x02;
	public static final Byte FLAG_16 = 0x10;
	public static final Byte FLAG_17 = 0x11;
	public static final Byte FLAG_18 = 0x12;
	public static final Byte FLAG_32 = 0x20;

	public static final String DEFAULT_ID = "0000000000000000";
	public static final String FULL_ID = "FFFFFFFFFFFFFFFF";

	public static final int BIT_4 = 0x4;
	public static final int BIT_8 = 0x8;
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
	public static final int MASK_NEG16 = 0xFFFFFFF0;
	public static final int CHANNEL_BASE = 0x5;
	public static final int CHANNEL_LIMIT = 0x6;
	public static final int ROLE_NINE = 0x9;
	public static final int VALUE_10 = 0xA;
	public static final int MAX_ID = 0x7FFFFFFF;
	public static final int SENTINEL_A = 0x7ffffff7;
	public static final int ERR_FIRST = 0x7ffffffb;
	public static final int SENTINEL_C = 0x7ffffdff;
	public static final int ERR_SECOND = 0x7ffffffd;
	public static final int LIMIT_HIGH = 0x7ffffffe;
	public static final int SENTINEL_F = 0x7ffffff5;
	public static final int ERR_THIRD = 0x7ffffff9;
	public static final int SENTINEL_FFF6 = 0x7ffffff6;
	public static final int SENTINEL_I = 0x7ffffffa;
	public static final int SENTINEL_J = 0x7fffffd5;
	public static final int SIZE_4096 = 0x1000;
	public static final int SIZE_8192 = 0x2000;
	public static final int SIZE_16384 = 0x4000;
	public static final int FLAG_32768 = 0x8000;
	public static final int VALUE_0 = 0x00;

	public static final byte[] ALL_FF_ADDRESS = new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
	public static final byte[] KEY_FE = new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe};
	public static final byte[] KEY_FD = new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfd};
	public static final int LIMIT_A = 0x7FFFFFFF;
	public static final int LIMIT_B = 0x7FFFFFFE;
	public static final int LIMIT_C = 0x7FFFFFFD;
	public static final int LIMIT_D = 0x7FFFFFFC;

	BaseDataAccess alarmFileSaver;

	EventManager eventBus;
	private WebConfig deviceSettings;
	private Authenticator2 permissions;

	private KxSessionManager sessionManager;
	private ConnectionManager sessionManager2;
	private AlertFactory permissions2 = null;

	private ScheduleManager deviceStore;
	private PresetPollingManager layoutService;

	private LicenseManager previewService;

	// cache locally
	final TransmitterList transmitters = new TransmitterList(this);
	private final ReceiverList receivers = new ReceiverList(this);
	final TargetList targets = new TargetList(this);
	private final DeviceList2 videoWalls = new DeviceList2(this);
	final GroupList groupOperations = new GroupList(this);
	private final DeviceList accounts = new DeviceList(this);
	private IntStringDevice currentAccount = null;

	private final OptionList deviceGroups = new OptionList(this);
	/**
	 * Live registry keyed by DeviceBase2.getId(); getDeviceMap hands out this same map, so callers
	 * see and cause changes directly.
	 */
	private final ConcurrentHashMap<String, DeviceBase2> devicesById = new ConcurrentHashMap<String, DeviceBase2>();

	private FavoriteSorter deviceSync = null;

	private ConnectRequestDispatcher deviceListener = new ConnectRequestDispatcher(this);
	private static int instanceId = 0;

	/**
	 * Stays -1 until initServices reads the hardware device limit; checkRxLimit treats any
	 * non-positive value as no limit.
	 */
	private int deviceLimit = -1;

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
		synchronized (cnVersionFlag) {
			return cnVersionFlag.intValue();
		}
	}

	public void setCnVersionFlag(int cnVersionFlag) {
		synchronized (this.cnVersionFlag) {
			this.cnVersionFlag = cnVersionFlag;
		}
	}

	/**
	 * Transmitters are checked before receivers, and the first device that reports a CN version
	 * stops the scan with 1. If no device reports one, including when both lists are empty, the
	 * flag becomes 0.
	 */
	public int detectCnVersion() {
		synchronized (cnVersionFlag) {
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
	 * before register, and alarmFileSaver must exist before initDefaults. initDefaults gets 0, so
	 * the log store refresh is skipped at startup. deviceLimit is read last, so limit checks made
	 * during loading still see -1.
	 */
	public void initServices() {
		this.alarmFileSaver = ServerMain.getLogStore();
		this.eventBus = ServerMain.getMessageBus();

		this.sessionManager = ServerMain.getSessionManager();
		this.permissions2 = new AlertFactory(this, sessionManager, eventBus);
		eventBus.register(this);

		this.deviceSettings = ServerMain.getWebConfig();
		this.permissions = ServerMain.getAuthenticator();

		this.sessionManager2 = ServerMain.getSessionRegistry();
		this.deviceStore = ServerMain.getTaskScheduler();

		this.layoutService = ServerMain.getStatisticsService();
		this.previewService = ServerMain.getLicenseManager();

		this.initDefaults(0);

		this.deviceSync = ServerMain.getConnectionPool();
		deviceLimit = ServiceFacade.getHardwareInfo().deviceLimit;
	}

	public TransmitterList getTransmitters() {
		return this.transmitters;
	}

	public ReceiverList getReceivers() {
		return this.receivers;
	}

	public TargetList getVirtualTxs() {
		return this.targets;
	}

	public OptionList getPresets() {
		return this.deviceGroups;
	}

	public DeviceList2 getVideoWalls() {
		return this.videoWalls;
	}

	public GroupList getGroups() {
		return this.groupOperations;
	}

	public ConcurrentHashMap<String, DeviceBase2> getDeviceMap() {
		return this.devicesById;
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
			// Only a non-zero caller refreshes the log store; the startup call from initServices
			// passes 0.
			if (callerId != 0)
				alarmFileSaver.refresh();

			targets.getAll();
			videoWalls.getAll();

			groupOperations.getAll();
			targets.refreshMatches();

			deviceGroups.getAll();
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
		return devicesById.values().toArray(new DeviceBase2[0]);
	}

	/**
	 * Fills an array as large as the whole map, then trims it to the receivers that passed the
	 * filter. For example, with 5 devices of which 2 are powered receivers not in status 64, the
	 * result has length 2. Any exception is printed and gives an empty array.
	 */
	public RxDevice[] getReceiverDevices(String user) {
		if (this.devicesById.isEmpty()) {
			return new RxDevice[0];
		}
		try {
			Object[] allDevices = this.devicesById.values().toArray();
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
		if (devicesById.isEmpty()) {
			return new TransmitterDevice[0];
		}
		try {
			Object[] allDevices = devicesById.values().toArray();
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
		return this.devicesById.get(devKey);
	}

	private void clearDevices() {
		this.devicesById.clear();
	}

	/**
	 * put replaces any entry already stored under the same id.
	 */
	private DeviceBase2 putDevice(DeviceBase2 dev) {
		devicesById.put(dev.getId(), dev);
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

	private void removeDevice(String devId) {
		this.devicesById.remove(devId);
	}

	/**
	 * Removing first means registerDevice always starts from an empty slot for that id.
	 */
	public void replaceDevice(DeviceBase2 dev) {
		String devId = dev.getId();
		removeDevice(devId);
		registerDevice(dev);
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
	synchronized private DeviceBase2 addDeviceInternal(String user, DeviceBase2 dev) throws ServiceException {
		DeviceBase2 result = null;

		if (getAvailableSlots(1) == 0)
			throw new ServiceException(ResultCode.EXCEED_LIMIT_NOLICENSE);

		if (dev.isReceiver()) {
			this.validateReceiver((RxDevice) dev);

			if (user != null)
				eventBus.enqueueForSession(new ReceiverEvent(261, (RxDevice) dev), user);
		} else {
			this.validateTransmitter((TransmitterDevice) dev);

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
	 * ids is a comma-separated list, and a null value fails at split. With exactly one match the
	 * whole string is used as the map key, so a single id is looked up directly and must be
	 * powered on. With several matches each device goes to a PowerOnCallback, and control then
	 * continues to the closing throw. No match throws DEVICE_NOT_FOUND.
	 */
	public DeviceBase2 addDeviceByIds(String user, String ids) throws ServiceException {

		String tmpDevIds =ids ;

		String[] devIds = tmpDevIds.split(",");
		DeviceBase2[] tmpDevices = getDevicesById(devIds);
				
		if (tmpDevices.length == 1) {
			DeviceBase2 tmp = devicesById.get(ids);
			if (tmp == null) {
				throw new ServiceException(ResultCode.DEVICE_NOT_FOUND, "Device was not found.");
			} else {
				if (tmp.isPowerOn()) {
					return addDeviceInternal(user, tmp);
				} else {
					throw new ServiceException(ResultCode.DEVICE_IS_OFFLINE, "Device is offline.");
				}
			}
		} else if (tmpDevices.length > 1) {
			dispatchToDevices(tmpDevices, new PowerOnCallback(this, user), 100);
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
			qparams.put("ManagerPort", Integer.toString(ServerMain.getDeviceInterfacePort2()));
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
		AddressInfo prop = ServerMain.getAddressInfo((String) null);

		InetAddress[] addresses = ServerMain.getAllLocalAddresses();
		for (int i = 0; i < addresses.length; i++) {
			prop.ipAddr =  addresses[i].getAddress();
			Packet pkt = new DeviceVersionCommand().buildPacket(260, prop);
			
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
			for (Map.Entry<String, Integer> me : permissions.getPermissions(usr.getId()).getTargetPermList().entrySet()) {
				String sKey = me.getKey();
				if (me.getValue() > 0) {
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
				DeviceBase2 d = devicesById.get(sKey);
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
}
