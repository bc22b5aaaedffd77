/*
 * Central event bus built on Guava's EventBus: producers hand it events, and it posts them to
 * subscribers, raises warnings for selected event types and turns each logged event into a
 * LogEntry written to the log store. A static blocking flag, true by default, decides on each call
 * whether to dispatch on the caller's thread or to queue a map node (event, nolog flag, optional
 * session id). Queued nodes go on one of two queues, with one semaphore permit per node, and
 * EventDispatchThread drains them through dispatchNow. start must run first, because it fetches
 * the collaborators from ServerMain, prepares the dispatcher and creates the queues and semaphore.
 * While the log store is unavailable, entries wait in pendingLogs and are flushed, oldest first,
 * before the next entry that finds the store available.
 */
package app.event;

import com.obterel.KX.manager.devices.BaseEntity;
import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.main.EventCounts;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.main.UserEventCounts;
import com.obterel.KX.manager.session.KxSessionManager;
import com.obterel.KX.manager.session.ManagedSession;
import com.google.common.eventbus.EventBus;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import app.cache.AlertSettings;
import redundancy.Group;
import app.devicedb.LogCursor;
import app.devicedb.BaseDataAccess;
import app.net.AlarmReporter;
import app.net.Probe;
import app.user.User;
import app.user.UserManager;
import encoding.StringUtils2;
import redundancy.ServerGroup;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class EventManager extends EventBus {
    private static final boolean enabled = true;
    /**
     * Static, so it is shared across instances; startDispatchThread overwrites it, and
     * stopDispatchThread stops only the thread started last.
     */
    private static Thread dispatchThread = null;
    /**
     * Static and true by default: until a caller switches it off, every enqueue method handles the
     * event on the calling thread and the queues stay unused. A change affects later calls only;
     * nodes already queued are still drained by the dispatch thread.
     */
    private static AtomicBoolean blockingMode = new AtomicBoolean(true);
    private static final Logger log = Log.getLogger(EventManager.class);

    private BaseDataAccess logStore;
    private KxSessionManager sessionManager;
    private DeviceManager deviceRegistry;
    private ServerGroup configManager;
    private UserManager userManager;

    /**
     * Holds the counts returned by getTotalCounts, getCountsFor and getUserCounts. It is loaded
     * from the store in start and on control event 4244, reset on any other control event, and
     * given each written entry's severity by writeLog.
     */
    private EventDispatcher dispatcher = new EventDispatcher(this);
    /**
     * Entries produced while the store was unavailable, kept in arrival order; writeOrQueue
     * empties it once the store is back.
     */
    private ConcurrentLinkedQueue<LogEntry> pendingLogs = new ConcurrentLinkedQueue<LogEntry>();
    /**
     * Queued nodes without a callback, each a map with the keys event and nolog and, for session
     * variants, session. It is created in start, so it stays null until then.
     */
    ConcurrentLinkedQueue<Map<String, Object>> pendingEvents;
    /**
     * Queued nodes that carry a callback; the dispatch thread polls this queue before
     * pendingEvents.
     */
    ConcurrentLinkedQueue<CallbackPayload<Map<String, Object>>> pendingCallbacks;
    /**
     * One permit is released for every node added to either queue, so the number of available
     * permits matches the total number of queued nodes.
     */
    Semaphore eventPermits; //Semaphores are actually very simple constructs for passing permits from one thread (producer) to another(consumer)

    /**
     * Must run before any non-blocking enqueue, because the queues and semaphore stay null until
     * here. The collaborators are read only once, so later replacements in ServerMain are not
     * seen.
     */
    public void start() {
        this.logStore = ServerMain.getLogStore();
        this.sessionManager = ServerMain.getSessionManager();
        this.deviceRegistry = ServerMain.getDeviceManager();
        this.userManager = ServerMain.getUserRegistry();
        this.configManager = ServerMain.getServerGroup();
        // Prepares the dispatcher from the log store before the dispatch thread starts writing
        // logs.
        dispatcher.load(logStore);

        this.eventPermits = new Semaphore(0); //Initialize a semaphore and revoke all the permits
        this.pendingEvents = new ConcurrentLinkedQueue<Map<String, Object>>();
        this.pendingCallbacks = new ConcurrentLinkedQueue<CallbackPayload<Map<String, Object>>>();

        startDispatchThread(); //Start the event dispatching.
    }

    /**
     * Interrupts the thread and waits for it to end. The thread returns on the
     * InterruptedException from its permit wait; if it is inside dispatchNow at that moment, the
     * pending interrupt ends it at its next wait. Nodes still queued are not dispatched, and any
     * exception, including an interrupt of the caller during join, is swallowed.
     */
    public void stopDispatchThread() {
        if (dispatchThread != null) {
            try {
                dispatchThread.interrupt();
                dispatchThread.join();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Sets the static flag for every instance and writes a trace naming the given caller to
     * standard error.
     */
    public void setBlockingMode(Boolean blockingMode, String calledByClass) {
        System.err.printf(String.format("[EventManager] setBlockingMode = %s, set by [%s]%n", blockingMode, calledByClass));
        EventManager.blockingMode.set(blockingMode);
    }

    public boolean isBlockingMode() {
        return blockingMode.get();
    }

    private void startDispatchThread() {
        dispatchThread = new EventDispatchThread(this, "Event Dispatching Thread");
        dispatchThread.start();
    }

    /**
     * In blocking mode the event is posted, alerted and logged before this returns. Otherwise the
     * node is queued with nolog false and the call returns at once.
     */
    public void enqueue(BaseEvent event) {
        if (blockingMode.get()) {
            dispatchNow(event, false);
        } else {
            Map<String, Object> eventNode = new HashMap<String, Object>();
            eventNode.put("event", event);
            eventNode.put("nolog", false);
            pendingEvents.add(eventNode);
            // Probe gets the event type and the depth of both queues after the add; for example, 3
            // callback nodes plus 4 plain nodes, this one included, give 7.
            Probe.recordMaxEvent(event.getEventType(), pendingCallbacks.size() + pendingEvents.size());
            // The permit is released only after the node is in the queue, so a dispatch thread
            // that wakes up always finds something to poll.
            eventPermits.release();
        }
    }

    /**
     * Blocking mode dispatches first and then calls the callback on this thread with a fresh map
     * holding the event and nolog false. A null callback is allowed in both modes.
     */
    public void enqueueWithCallback(BaseEvent event, Callback2<Map<String, Object>> callback) {
        if (blockingMode.get()) {
            dispatchNow(event, false);

            if (callback != null) {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("event", event);
                data.put("nolog", false);
                callback.onResult(data);
            }
        } else {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("event", event);
            data.put("nolog", false);
            // The map and the callback travel together as one CallbackPayload on the callback
            // queue.
            pendingCallbacks.add(new CallbackPayload<Map<String, Object>>(data, callback));
            Probe.recordMaxEvent(event.getEventType(), pendingCallbacks.size() + pendingEvents.size());
            eventPermits.release();
        }
    }

    /**
     * Counts nodes not yet taken by the dispatch thread. The two sizes are read separately, so the
     * sum is only a snapshot while other threads enqueue.
     */
    public long pendingCount() {
        return pendingCallbacks.size() + pendingEvents.size();
    }

    private void checkEventType(BaseEvent event) {
        try {

            if (event.getEventType() == 277) {
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Runs one event through every stage in order: alarm report, bus post, and then, unless nolog
     * is true, warnings and the log write. A null nolog counts as false. The first two stages each
     * catch their own exceptions, so a failing reporter or subscriber never stops the later
     * stages.
     */
    void dispatchNow(BaseEvent event, Boolean nolog) {
        try {
            // The report carries a fixed address string, the event's class name, type and level,
            // and its toMap output as text; failures are only printed.
            AlarmReporter.getInstance().report("0.0.0.0", "" + event.getClass().getSimpleName(), "busEvent"
                    , "" + event.getEventType(), "level", "" + event.getEventLevel(), "className", event.getClass().getSimpleName(), "json", event.toMap().toString());
        } catch (Exception ex) {
            System.out.println("Exception : " + ex.getMessage());
        }

        try {
            checkEventType(event);
            // Delivers the event to the subscribers registered for its class or its supertypes.
            super.post(event);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Unlogged events stop here: subscribers have seen them, but no warning or log entry
        // follows.
        if (nolog != null && nolog)
            return;

        // These type codes may lead to a warning; showPopupAlert then decides by event class and
        // by the stored settings whether one is actually enqueued.
        if (event.getEventType() == 283
                || event.getEventType() == 285
                || event.getEventType() == 321
                || event.getEventType() == 323
                || event.getEventType() == 280
                || event.getEventType() == 20485
                || event.getEventType() == 325) {
            showPopupAlert(event);
        }

        // Types 280 and 325 are logged with explicit message arguments and must be PortTypeEvent
        // and DcJackEvent respectively, or the cast throws. Every other type is logged with its
        // plain message.
        switch (event.getEventType()) {
            case 280:
                PortTypeEvent e = (PortTypeEvent) event;
                // The arguments reach formatMessage in this order: subject id, from-type string,
                // to-type string.
                String[] p = {"", "", ""};
                p[0] = e.getSubjectId();
                p[1] = e.getFromTypeStr();
                p[2] = e.getToTypeStr();
                dispatchWithArgs(event, p);
                break;
            case 325: {
                DcJackEvent e2 = (DcJackEvent) event;
                String[] p2 = {"", ""};
                p2[0] = e2.getSubjectId();
                p2[1] = e2.getDCJackStr();
                dispatchWithArgs(event, p2);
                break;
            }
            default:
                dispatch(event);
                break;
        }
    }

    /**
     * Blocking mode only posts to subscribers, with no alarm report, warning or log. The queued
     * path goes through dispatchNow with nolog true instead, which still sends the alarm report
     * before stopping.
     */
    public void enqueueUnlogged(BaseEvent event) {
        if (blockingMode.get()) {
            try {
                checkEventType(event);
                super.post(event);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Map<String, Object> eventNode = new HashMap<String, Object>();
            eventNode.put("event", event);
            eventNode.put("nolog", true);
            pendingEvents.add(eventNode);
            Probe.recordMaxEvent(event.getEventType(), pendingCallbacks.size() + pendingEvents.size());
            eventPermits.release();
        }
    }

    /**
     * Same split as enqueueUnlogged, with the callback handled as in enqueueWithCallback; the
     * callback map carries nolog true.
     */
    public void enqueueUnloggedWithCallback(BaseEvent event, Callback2<Map<String, Object>> callback) {
        if (blockingMode.get()) {
            try {
                checkEventType(event);
                super.post(event);
            } catch (Exception e) {
                e.printStackTrace();
            }


            if (callback != null) {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("event", event);
                data.put("nolog", true);
                callback.onResult(data);
            }
        } else {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("event", event);
            data.put("nolog", true);
            pendingCallbacks.add(new CallbackPayload<Map<String, Object>>(data, callback));
            Probe.recordMaxEvent(event.getEventType(), pendingCallbacks.size() + pendingEvents.size());
            eventPermits.release();
        }
    }

    /**
     * Always overwrites the event's session id, even with null. The user id and name are copied
     * only when the session exists and has a non-null user id; otherwise the event keeps whatever
     * user it already has. The session manager's result is cast to ManagedSession.
     */
    final void attachSession(BaseEvent event, String sessionId) {
        event.setSessionId(sessionId);
        if (sessionId != null) {
            ManagedSession session = (ManagedSession) sessionManager.getSession(sessionId);
            if (session != null) {
                String userId = session.getUserId();
                if (userId != null) {
                    event.setUserId(userId);
                    event.setUsername(session.getUsername());
                }
            }
        }
    }

    /**
     * Blocking mode attaches the session at once, even a null or empty id. The queued path stores
     * the id under the session key, and the dispatch thread attaches it only when it is non-empty,
     * so there an empty id leaves the event's session fields untouched.
     */
    public void enqueueForSession(BaseEvent event, String sessionId) {
        if (blockingMode.get()) {
            attachSession(event, sessionId);
            dispatchNow(event, false);
        } else {
            Map<String, Object> eventNode = new HashMap<String, Object>();
            eventNode.put("event", event);
            eventNode.put("nolog", false);
            eventNode.put("session", sessionId);
            pendingEvents.add(eventNode);
            Probe.recordMaxEvent(event.getEventType(), pendingCallbacks.size() + pendingEvents.size());
            eventPermits.release();
        }
    }

    /**
     * Like enqueueForSession with a callback. The map handed to the callback in blocking mode has
     * no session key, while the queued map has one.
     */
    public void enqueueForSessionWithCallback(BaseEvent event, String sessionId, Callback2<Map<String, Object>> callback) {
        if (blockingMode.get()) {
            attachSession(event, sessionId);
            dispatchNow(event, false);

            if (callback != null) {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("event", event);
                data.put("nolog", false);
                callback.onResult(data);
            }
        } else {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("event", event);
            data.put("nolog", false);
            data.put("session", sessionId);
            pendingCallbacks.add(new CallbackPayload<Map<String, Object>>(data, callback));
            Probe.recordMaxEvent(event.getEventType(), pendingCallbacks.size() + pendingEvents.size());
            eventPermits.release();
        }
    }

    /**
     * Logs only; nothing is posted to subscribers, reported or checked for warnings.
     */
    public void dispatch(BaseEvent event) {
        // Casting to Object[] passes a null array rather than an array holding one null, so
        // buildLog takes its getMessage branch.
        dispatchWithArgs(event, (Object[]) null);
    }

    /**
     * Builds the entry and writes it only when writeOrQueue reports the store available. A null
     * entry, from an event with no message, writes nothing; an available store still flushes older
     * pending logs, and an unavailable one queues nothing.
     */
    private void dispatchWithArgs(BaseEvent event, Object[] args) {
        LogEntry logEntry = buildLog(event, args);
        if (writeOrQueue(logEntry))
            if (logEntry != null)
                logEntry(logEntry);
    }

    public void dispatchForSession(BaseEvent event, String sessionId) {
        attachSession(event, sessionId);
        dispatchWithArgs(event, (Object[]) null);
    }

    /**
     * The args go to formatMessage as they are; for example, passing "a" and 2 formats the event's
     * message with those two values.
     */
    public void dispatchFormatted(BaseEvent event, String sessionId, Object... args) {
        attachSession(event, sessionId);
        dispatchWithArgs(event, args);
    }

    /**
     * Returns null when the event yields no message, which callers treat as nothing to log. The
     * device comes only from EntityHolder events, and an empty user id is stored as "0", the value
     * enrichLog skips when it looks up users.
     */
    private LogEntry buildLog(BaseEvent event, Object... params) {
        String content = null;
        LogEntry log = null;
        if (params == null) {
            content = event.getMessage();
        } else {
            content = event.formatMessage(params);
        }
        if (content != null) {
            String deviceId = null;
            BaseEntity device = null;
            if (event instanceof EntityHolder) {
                device = ((EntityHolder) event).getEntity();
                if (device != null)
                    deviceId = device.getId();
            }
            String userId = event.getUserId();
            if (StringUtils2.isEmpty(userId))
                userId = "0";
            // Type 324 must be a TriggerEvent; its trigger flag goes into the extra constructor
            // argument.
            if (event.getEventType() == 324) {
                TriggerEvent triggerEvent = (TriggerEvent) event;
                log = new LogEntry(event.getEventType(), userId, deviceId, event.getEventLevel(), content, new Date(), triggerEvent.getTriggerFlag());
            } else {
                log = new LogEntry(event.getEventType(), userId, deviceId, event.getEventLevel(), content, new Date());
            }
            // A device attached here makes enrichLog skip its registry lookup.
            if (device != null)
                log.setDevice(device);
            if (event.getUsername() != null)
                log.setUserName(event.getUsername());
            if (event.getDeviceName() != null)
                log.setDeviceName(event.getDeviceName());
        }
        return log;
    }

    /**
     * Turns the stored ids into objects at write time. The user is looked up unless the id is null
     * or "0", and the device only when none is attached yet, so a device set by buildLog wins over
     * the registry. Ids that resolve to nothing leave the fields unset.
     */
    private LogEntry enrichLog(LogEntry log) {
        String userId = log.getUserId();
        String deviceId = log.getDeviceId();
        User user = null;
        if (userId != null && !userId.equals("0")) {
            user = userManager.getUser(userId);
        }

        if (user != null) {
            log.setUser(user);
        }

        DeviceBase2 d = null;
        if (log.getDevice() == null) {
            if (deviceId != null)
                d = deviceRegistry.getDeviceById(deviceId);
            if (d != null) {
                log.setDevice(d);
            }
        }

        // A user name of exactly "[0]" is replaced by an empty string; getUserName must not return
        // null here.
        if (log.getUserName().equals("[0]"))
            log.setUserName("");

        log.setNeedMoreInfo(false);

        return log;
    }

    /**
     * Returns true when the caller may write now. With the store missing or unavailable, a
     * non-null entry is queued, tagged with EventManager as its source unless it has one, and
     * false is returned; a null entry is dropped and also gives false. With the store available,
     * all pending entries are written first, each enriched at that moment and logged under its own
     * source class, so stored order follows arrival order.
     */
    private boolean writeOrQueue(LogEntry log) {
        boolean ready = true;
        if (logStore == null || !logStore.isSupported()) {
            if (log == null)
                return false;
            EventManager.log.debug("***************DB is not available, log(\"{}\") is pending", log.getContent());
            if (log.getSrcClass() == null)
                log.setSrcClass(EventManager.class);
            pendingLogs.add(log);
            ready = false;
        } else {
            while (!pendingLogs.isEmpty()) {
                LogEntry pendingLog = pendingLogs.poll();
                // Another thread may empty the queue between isEmpty and poll, so a null result
                // ends the loop.
                if (pendingLog == null)
                    break;
                EventManager.log.debug("***************Writing pending log: (\"{}\")", pendingLog.getContent());
                writeLog(enrichLog(pendingLog), pendingLog.getSrcClass());
                pendingLog = null;
            }
        }

        return ready;
    }

    /**
     * Writes a log line with no event behind it, so the only bus post is the LogEvent from
     * writeLog.
     */
    public void logEvent(int eventType, String userId, String deviceId, int level, String content) {
        LogEntry log = new LogEntry(eventType, userId, deviceId, level, content, new Date());
        if (writeOrQueue(log))
            logEntry(log);
    }

    /**
     * Enriches and writes at once with EventManager as source, without checking the store, so
     * callers go through writeOrQueue first, as dispatchWithArgs does.
     */
    public void logEntry(LogEntry log) {
        writeLog(enrichLog(log), EventManager.class);
    }

    /**
     * With the store available the entry is written as given, without enrichLog. Otherwise it is
     * queued and enriched later, when it is flushed.
     */
    public void logEntryFor(LogEntry log, Class<?> srcClass) {
        log.setSrcClass(srcClass);
        if (writeOrQueue(log))
            writeLog(log, srcClass);
    }

    /**
     * Every stored entry also adds its severity to the dispatcher's counts and is posted as a
     * LogEvent, so subscribers see logs in the order they are written. The topic handed to Log2
     * ends up as the log content.
     */
    public void writeLog(LogEntry log, Class<?> srcClass) {
        logStore.addLog(log);
        String topic = "";
        if (log.getUser() != null)
            topic = "";
        topic += log.getContent();
        Log2.logWithLevel(log, srcClass, "{}", topic);
        int level = log.getSeverity();
        dispatcher.count(level);
        try {
            LogEvent logEvent = new LogEvent(log);
            checkEventType(logEvent);
            super.post(logEvent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to the store with the filter and the paging values.
     */
    public LogCursor<LogEntry> queryLogs(String groupType, LogFilter filter, int start, int limit, int startAt) {
        return logStore.queryLogs(filter, start, limit, startAt);
    }

    /**
     * Records a type-4114 entry for the session with the start date as its message argument, hands
     * it to the store's purge together with that date, and returns the store's result. The
     * follow-up ControlEvent(4114) is not 4244, so onControlEvent resets the dispatcher. The
     * event's message must not be null, because enrichLog dereferences the entry.
     */
    public int saveLogAndCount(String sessionId, Date startDateTime) {
        BaseEvent event = new BaseEvent(4114, "");
        attachSession(event, sessionId);
        // Varargs wraps the Date into a one-element array, so formatMessage receives just
        // startDateTime.
        LogEntry log = buildLog(event, startDateTime);
        int position = logStore.clearLogs(enrichLog(log), startDateTime);
        onControlEvent(new ControlEvent(4114));
        return position;
    }

    /**
     * Type 4244 reloads the dispatcher from the store; every other type, such as the 4114 sent by
     * saveLogAndCount, resets it.
     */
    public void onControlEvent(ControlEvent event) {
        if (event.getEventType() == 4244) {
            dispatcher.load(logStore);
        } else
            dispatcher.reset();
    }

    public void alertDevice(int eventType, DeviceBase2 device) {
        alertDeviceWithMessage(eventType, device, null);
    }

    /**
     * Only transmitter and receiver devices produce an event; any other device, or null, does
     * nothing.
     */
    public void alertDeviceWithMessage(int eventType, DeviceBase2 device, String message) {
        if (device instanceof TransmitterDevice) {
            TransmitterDevice tx = (TransmitterDevice) device;
            enqueueForSession(new DeviceDetailEvent(eventType, tx), message);
        } else if (device instanceof RxDevice) {
            enqueueForSession(new ReceiverEvent(eventType, (RxDevice) device), message);
        }
    }

    public void postTimeoutEvent(String sessionId, long current, long len, boolean isSent) {
        try {
            UploadProgressEvent uploadEvent = new UploadProgressEvent(sessionId, current, len, isSent);
            checkEventType(uploadEvent);
            super.post(uploadEvent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These three getters hand out the dispatcher's counts: in total, for one user id, and for one
     * user id's checkpoint.
     */
    public EventCounts getTotalCounts() {
        return dispatcher.getTotals();
    }

    public EventCounts getCountsFor(String userId) {
        return dispatcher.getCountsFor(userId);
    }

    public UserEventCounts getUserCounts(String userId) {
        return dispatcher.getUserCounts(userId);
    }

    /**
     * Only state 1 acts. A type-260 event is built for the device and passed straight to the
     * warning check, without being posted to subscribers or logged; other device kinds are
     * ignored.
     */
    public void onDeviceStateChange(DeviceBase2 device, int state) {
        if (state == 1) {
            DeviceEvent event = null;
            if (device instanceof TransmitterDevice)
                event = new DeviceDetailEvent(260, (TransmitterDevice) device);
            else if (device instanceof RxDevice)
                event = new ReceiverEvent(260, (RxDevice) device);
            if (event != null)
                showPopupAlert(event);
        }
    }

    /**
     * Does nothing while popups are disabled globally. Otherwise the alert-sound flag is read once
     * and passed to the handler chosen by event class; DcJackEvent is tested before the general
     * DeviceEvent branch so that it reaches alertDcJack. Exceptions are printed and never reach
     * dispatchNow.
     */
    @SuppressWarnings("unchecked")
    private void showPopupAlert(BaseEvent e) {
        try {
            if (!ServerMain.getGlobalSettings().getPopupAlertEnable())
                return;

            boolean alertsound = ServerMain.getSessionCache().isAlertSound();

            if (e instanceof DcJackEvent) {
                alertDcJack((DeviceEvent) e, alertsound);
            } else if (e instanceof DeviceEvent) {
                alertDeviceState((DeviceEvent) e, alertsound);
            } else if (e instanceof ServerEvent) {
                alertServer((ServerEvent) e, alertsound);
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks up the alert settings for the event's device and does nothing if there are none. Each
     * enabled setting turns certain type codes into a warning sent through enqueue, so the warning
     * follows the same blocking or queued path as any event. Disconnect gives kind 1 for 270 or
     * 260, the copper and fiber flags give kind 2 for 283, 285, 321 and 323, and failover gives
     * kind 3 for 280. Exceptions are swallowed.
     */
    private void alertDeviceState(DeviceEvent de, boolean alertsound) {
        try {
            int eventType = de.getEventType();
            DeviceBase2 device = (DeviceBase2) de.getEntity();

            AlertSettings as = ServerMain.getSessionCache().getItem(device.getId());
            if (as == null)
                return;

            if (as.isDisconnect() && (eventType == 270
                    || eventType == 260)) {
                device.getStatus();
                enqueue(WarningEvent.createDeviceAlertWarning(1, alertsound, device, ""));
            }

            if (as.isCopper() && eventType == 283)
                enqueue(WarningEvent.createDeviceAlertWarning(2, alertsound, device, "Copper"));
            // Types 285 and 321 share the lower-fiber setting but get different labels.
            if (as.isLowerFiber() && eventType == 285)
                enqueue(WarningEvent.createDeviceAlertWarning(2, alertsound, device, "SFP"));
            if (as.isLowerFiber() && eventType == 321)
                enqueue(WarningEvent.createDeviceAlertWarning(2, alertsound, device, "Lower SFP"));
            if (as.isUpperFiber() && eventType == 323)
                enqueue(WarningEvent.createDeviceAlertWarning(2, alertsound, device, "Upper SFP"));

            // The label is the new port type taken from the PortTypeEvent, so type 280 must arrive
            // as that class.
            if (as.isFailOver() && eventType == 280)
                enqueue(WarningEvent.createDeviceAlertWarning(3, alertsound, device, ((PortTypeEvent) de).getToTypeStr()));

        } catch (Exception ex) {
        }
    }

    /**
     * A kind-5 warning is raised only for jack 1 or 2 with its matching setting on; any other jack
     * number never alerts. For example, dc 2 with only isDCJack1 enabled gives no warning.
     */
    private void alertDcJack(DeviceEvent de, boolean alertsound) {
        try {
            de.getEventType();
            DeviceBase2 device = (DeviceBase2) de.getEntity();
            AlertSettings as = ServerMain.getSessionCache().getItem(device.getId());
            if (as == null)
                return;


            DcJackEvent dced = (DcJackEvent) de;
            int dc = dced.getDCJack();
            String dcinfo = dced.getDCJackStr();

            boolean canshow = false;
            if ((as.isDCJack1() && dc == 1)
                    || (as.isDCJack2() && dc == 2))
                canshow = true;
            if (canshow)
                enqueue(WarningEvent.createDeviceAlertWarning(5, alertsound, device, dcinfo));


        } catch (Exception ex) {
        }
    }

    /**
     * Reads the server alert settings map. On the master, settings
     * are found by the host of the server in the event; otherwise only the "primary" entry is
     * used. Either way, a kind-4 group warning is enqueued only for type 20485 with disconnect
     * enabled, and missing settings or any exception raise nothing.
     */
    private void alertServer(ServerEvent se, boolean alertsound) {
        try {
            Group currserver = ServerMain.getSelfManager();
            HashMap<String, AlertSettings> gm = ServerMain.getSessionCache().getItems("", 3);

            final int eventtype = se.getEventType();

            if (currserver.isMaster()) {
                Group server = (Group) se.getEntity();
                final String serverip = server.getAddr().getHost();

                AlertSettings as = null;
                if (gm.containsKey(serverip))
                    as = gm.get(serverip);
                if (as == null)
                    return;

                if (as.isDisconnect() && eventtype == 20485) {
                    enqueue(WarningEvent.createGroupAlertWarning(4, alertsound, server, serverip));
                }
            } else {
                AlertSettings m = null;
                if (gm.containsKey("primary"))
                    m = gm.get("primary");
                if (m != null) {
                    Group server = (Group) se.getEntity();
                    final String serverip = server.getAddr().getHost();
                    if (m.isDisconnect() && eventtype == 20485) {
                        enqueue(WarningEvent.createGroupAlertWarning(4, alertsound, server, serverip));
                    }
                }
            }


        } catch (Exception ex) {
        }
    }

}
