/*
 * Coordinates transmitters, receivers and video-wall groups. It routes operate requests to a
 * multi-view group, a video wall or a plain target, and keeps per-session favorites, receiver
 * permissions and redundancy settings. Guava EventBus handlers react to target, preset, group,
 * status and connection events by rescanning active receivers and starting background tasks per
 * receiver. The check and start of each task happen under a lock on TaskTracker.class, so each
 * receiver gets at most one task of a kind. The methods assume eventBus, permissions, both session
 * managers, deviceSync and alarmFileSaver are set before use; deviceSync starts as null.
 */
package com.obterel.KX.manager.devices;

import app.devicedb.BaseDataAccess;
import app.devicedb.ServiceException;
import app.daemon.TargetRedundancy;
import app.event.ConnectionEvent;
import app.event.EventManager;
import app.event.FavoriteEvent;
import app.event.LastStatusEvent;
import app.event.PresetEvent;
import app.event.RGroupEvent;
import app.event.ReceiverEvent;
import app.event.TargetEvent;
import app.layout.DisplayTarget;
import app.layout.OperationSet;
import app.task.TaskTracker;
import app.vm.DeviceConfig;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.security.Authenticator2;
import com.obterel.KX.manager.security.FullPermissions;
import com.obterel.KX.manager.security.PermissionSet;
import com.obterel.KX.manager.security.PermissionSpec;
import com.obterel.KX.manager.security.SettingsFilter;
import com.obterel.KX.manager.session.Connection2;
import com.obterel.KX.manager.session.ConnectionManager;
import com.obterel.KX.manager.session.KxSessionManager;
import com.obterel.KX.manager.session.SessionHelper;
import com.google.common.eventbus.Subscribe;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class DeviceManager {
    public static final Byte BYTE_1 = (byte) 1;
    public static final Byte BYTE_2 = (byte) 2;
    public static final Byte BYTE_0x10 = (byte) 16;
    public static final Byte BYTE_0x11 = (byte) 17;
    public static final Byte BYTE_0x12 = (byte) 18;
    public static final int BIT_8 = 8;
    public static final int BIT_4 = 4;
    public static final int BIT_128 = 128;
    public static final int BIT_256 = 256;
    public static final int BIT_512 = 512;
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
    public static final byte[] KEY_FE = {-1, -1, -1, -1, -1, -1, -1, -2};
    static final Logger logger = Log.getLogger(DeviceManager.class);
    public static int counter = 0;
    BaseDataAccess alarmFileSaver;
    EventManager eventBus;
    private Authenticator2 permissions;
    private KxSessionManager sessionManager;
    private ConnectionManager sessionManager2;
    /**
     * Package-private, unlike the other lists, and built with this manager as its owner, as are
     * the receiver and video-wall lists.
     */
    final TransmitterList transmitters = new TransmitterList(this);
    private final ReceiverList receivers = new ReceiverList(this);
    private final DeviceList2 videoWalls = new DeviceList2(this);
    /**
     * Read directly by getDevicesById; getDevicesByIds goes through getDeviceById instead, so the
     * two lookups can differ.
     */
    private final ConcurrentHashMap<String, DeviceBase2> devicesById = new ConcurrentHashMap<>();
    /**
     * Dereferenced by getTargetsForSession, addFavorite and removeFavorite, so it must be set
     * before any favorite call.
     */
    private FavoriteSorter deviceSync = null;
    /**
     * All edits below go to the object returned by copy(), so the group id and sub-group changes
     * do not touch the caller's deviceProperties. Only target ids that DeviceConfig.isValidId
     * rejects are handled; a valid id falls through to the TARGET_DOES_NOT_EXIST return at the
     * end.
     */
    public ResultCode operateMultiView(DeviceProperties deviceProperties, DeviceGroup deviceGroup, String str, String str2) {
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
        DeviceGroup findGroup;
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
    private String resolveTargetId(String str, String str2) {
        if (str2 == null || str2.isEmpty()) {
            str2 = this.sessionManager.getUserIdBySessionId(str);
        }
        return str2;
    }
    public DeviceTarget[] getTargetsForSession(String str, String str2) {
        String resolveTargetId = resolveTargetId(str, str2);
        return this.deviceSync.markFavorites(getPcsForUser(str), resolveTargetId);
    }
    public ResultCode addFavorite(String str, String str2, String str3) {
        String resolveTargetId = resolveTargetId(str, str2);
        ResultCode addItem = this.deviceSync.addItem(resolveTargetId, str3);
        if (addItem == ResultCode.SUCCESS) {
            // The event is queued only when the item was actually added, and only to the calling
            // session; other result codes are returned without notification.
            this.eventBus.enqueueForSession(new FavoriteEvent(8225, resolveTargetId, str3), str);
        }
        return addItem;
    }
    public ResultCode removeFavorite(String str, String str2, String str3) {
        String resolveTargetId = resolveTargetId(str, str2);
        ResultCode removeItem = this.deviceSync.removeItem(resolveTargetId, str3);
        if (removeItem == ResultCode.SUCCESS) {
            // Mirrors addFavorite, using event code 8226 instead of 8225.
            this.eventBus.enqueueForSession(new FavoriteEvent(8226, resolveTargetId, str3), str);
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
                        synchronized (TaskTracker.class) {
                            if (!TaskTracker.hasTask(rxDevice, ReceiverDelayedTask.class)) {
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
                        synchronized (TaskTracker.class) {
                            if (!TaskTracker.hasTask(rxDevice, ReceiverRetryTask.class)) {
                                new ReceiverRetryTask(rxDevice).start();
                            }
                            if (!TaskTracker.hasTask(rxDevice, ReceiverDelayedTask.class)) {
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
    private void clearPresetStatus(Device device) {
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
            DeviceBase2 deviceBase2 = this.devicesById.get(str);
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
                String[] collectIds = Device.collectIds(collection);
                if (collectIds != null && collectIds.length > 0) {
                    deviceBase2Arr = getDevicesByIds(collectIds);
                }
            } else if ((s2 & 32768) != 0) {
                // The whole flag word, possibly negative as shown above, is passed on as the
                // filter code.
                deviceBase2Arr = filterDevices(s2);
            } else {
                deviceBase2Arr = getDevicesByIds(strArr);
            }
        }
        if (deviceBase2Arr == null || deviceBase2Arr.length <= 0) {
            return ResultCode.NOTHING_TO_DO;
        }
        // The callback carries s, s3, bArr and str to every selected device.
        dispatchToDevices(deviceBase2Arr, new ControlCallback(this, s, s3, bArr, str));
        return ResultCode.SUCCESS;
    }
    public ResultCode setEnabled(String filterSpec, boolean enable, String str) {
        // Applies the enable flag to every device matching the filter and always reports SUCCESS,
        // whatever the callback does per device.
        runActionOn(new SetEnabledCallback(this, enable, str), findDevicesByFilter(2147483125, filterSpec));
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
                applyManagedSettings(deviceBase2);
            }
            this.permissions.putPermissions(deviceBase2.getId(), new PermissionSet(permissionSpec));
        }
        return ResultCode.SUCCESS;
    }
    public PermissionSet getPermissionSet(String str, String str2) throws ServiceException {
        return this.permissions.getPermissions(str2);
    }
    public FullPermissions getFullPermissionsFor(String str, String str2) throws ServiceException {
        // Returns null when the id is not a known receiver, instead of building an empty
        // permission object.
        RxDevice rxDevice = (RxDevice) this.receivers.getById(str2);
        if (rxDevice == null) {
            return null;
        }
        return new FullPermissions(rxDevice, this.permissions.getPermissions(str2));
    }
    public FullPermissions[] getAllFullPermissions(String str, String filterSpec) throws ServiceException {
        DeviceBase2[] findDevicesByFilter = findDevicesByFilter(Integer.MAX_VALUE - 10, filterSpec);
        // The output has the same length and order as the filter result, with one entry per
        // device.
        FullPermissions[] fullPermissionsArr = new FullPermissions[findDevicesByFilter.length];
        int i = 0;
        for (DeviceBase2 deviceBase2 : findDevicesByFilter) {
            fullPermissionsArr[i] = new FullPermissions((RxDevice) deviceBase2, this.permissions.getPermissions(deviceBase2.getId()));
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
                        applyManagedSettings((DeviceBase2) rxDevice);
                    }
                    this.permissions.putPermissions(rxDevice.getId(), new PermissionSet(fullPermissions));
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
        this.permissions.putSettingsFilter(str2, settingsFilter);
        return ResultCode.SUCCESS;
    }
    public TargetRedundancy getRedundancy(String str) {
        return this.alarmFileSaver.getRedundancy();
    }
    public ResultCode setRedundancy(String str, TargetRedundancy targetRedundancy) throws ServiceException {
        this.alarmFileSaver.setRedundancy(targetRedundancy);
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
                        synchronized (TaskTracker.class) {
                            if (!TaskTracker.hasTask(rxDevice, ModeThreeTask.class)) {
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
                    // Mode 2 counts configurations of types 4 and 1 from the status monitor; a
                    // null list counts as zero, and any exception gives -1.
                    DeviceConfig[] listByType = ServerMain.getStatusMonitor().listByType(null, 4);
                    int i3 = 0;
                    if (listByType != null) {
                        i3 = 0 + listByType.length;
                        if (i3 >= 8) {
                            return 0;
                        }
                    }
                    DeviceConfig[] listByType2 = ServerMain.getStatusMonitor().listByType(null, 1);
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
     * receiver, which must be managed. A larger count selects from filterDevices(Integer.MAX_VALUE
     * - 42), where either of the two top int values takes every filtered device. Any other count
     * keeps only the listed ids.
     */
    public ResultCode killSessions(String str, String[] strArr) {
        ResultCode resultCode = ResultCode.NOTHING_TO_DO;
        ArrayList arrayList = new ArrayList();
        DeviceBase2[] deviceBase2Arr = null;
        int parseAddressStrings = parseAddressStrings(strArr, arrayList);
        if (parseAddressStrings > 0) {
            if (parseAddressStrings == 1) {
                RxDevice findReceiver = findReceiver((String) arrayList.get(0));
                if (findReceiver != null && findReceiver.isManaged()) {
                    deviceBase2Arr = new DeviceBase2[]{findReceiver};
                }
            } else {
                DeviceBase2[] filterDevices = filterDevices(Integer.MAX_VALUE - 42);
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
                        if (this.sessionManager2.getConnection(deviceBase2.getId()) != null) {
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
}
