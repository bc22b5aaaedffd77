/*
 * Keeps a redundancy group of up to six servers in step with the saved backup settings. Slot 0
 * holds the primary, later slots hold the secondaries from the settings list, and selfIndex marks
 * this server's own slot. reinitialize loads the settings, fills the per-slot host and id arrays,
 * and creates a RedundancyManager for each other slot. checkServerStatus reads peer statuses from
 * PeerRegistry into selfStatusArray and switches slots to working or standby, and
 * updateGroupActive then recomputes groupActive and posts events. Settings changes are saved
 * through ServerMain and applied by applyModeTransition, applyNewSettings and
 * finishRedundancyChange in that order, with UDP broadcasts suspended while a restart is pending.
 */
package redundancy;

import com.obterel.KX.manager.main.CrossPlatformIpChangeMonitor;
import com.obterel.KX.manager.main.ServerStats;
import com.obterel.KX.manager.messages.commands.HandshakeCommand;
import com.google.common.io.Files;

import app.event.LastStatusEvent;
import app.event.ServerEvent;
import app.event.BaseEvent;
import app.event.EventRecord;
import app.daemon.BackupSettings2;
import app.daemon.Device2;
import com.obterel.KX.manager.devices.DeviceManager;
import app.net.AbstractAppConnection;
import app.net.Broadcaster;
import app.net.ConnectionHandler;
import app.net.HostPortAddress;
import app.net.Packet;
import app.net.PacketContext;
import com.obterel.KX.manager.main.RedundantDbThread;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.security.LoginResult;
import com.obterel.KX.manager.session.SessionInfo;
import com.obterel.KX.manager.session.ConnectionKey;
import com.obterel.KX.manager.session.Connection2;
import encoding.CallTracker;
import encoding.StringUtils2;
import encoding.TimeFormatter;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.Charsets;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class ServerGroup {
    private static final Logger log;
    /**
     * Bit mask for debug logging: 0x1 gates the status-decision messages, 0x10 the redundancy
     * broadcasts and 0x20 the heartbeats, while any nonzero value enables logStatus and the
     * settings dumps. The static initializer sets it to 1.
     */
    public static int debugFlags;
    /**
     * Created eagerly in the static initializer; the constructor is private, so getInstance
     * returns this one object.
     */
    private static ServerGroup instance;
    /**
     * Size of every per-slot array; rebuildServerList clamps serverCount to it, so slot indexes
     * run from 0 to 5.
     */
    public static final int MAX_SERVERS = 6;
    private BackupSettings2 redundancySettings;
    /**
     * Template status built by createLocalServerInfo. startManagers copies it for each peer slot,
     * and broadcastHeartbeat sends it when given no custom settings, first writing the current
     * status fields into it.
     */
    private ServerSettings localStatus;
    /**
     * Redundancy mode taken from the settings; the values 0, 1 and 2 match MODE_STANDALONE,
     * MODE_PRIMARY and MODE_SECONDARY.
     */
    private int mode;
    private String groupId;
    /**
     * Number of valid slots; stays 1 when there is no group id or when this server is not found in
     * the settings.
     */
    int serverCount;
    private Group localServer;
    /**
     * Slot of this server: 0 for standalone or primary, 1 plus its position in the secondary list
     * for a secondary, and -1 when no entry matches. No manager is created for this slot.
     */
    int selfIndex;
    /**
     * Parallel per-slot arrays; rebuildServerList writes "" into slots at or beyond serverCount.
     */
    private String[] hosts;
    private String[] serverIds;
    /**
     * Per-peer ServerSettings handed out by getServerStatus; each starts as a copy of localStatus.
     */
    private ServerSettings[] serverStatusArray;
    private RedundantDbThread[] managerMonitors;
    private SessionReplicator[] sessionLists;
    RedundancyManager[] managers;
    /**
     * Holds selfStatus and peerStatus per slot; startManagers creates an entry only where it
     * creates a manager, so the self slot has none.
     */
    private DeviceProfileColumns[] selfStatusArray;
    private boolean groupActive;
    /**
     * Set by applyModeTransition. updateGroupActive keeps the group active while it is true and no
     * slot is working, and clears it once a slot works.
     */
    private boolean waitingSwitch;
    private ServerStats lastStatus;
    public static final long POLL_INTERVAL_MS = 1000L;
    private static final int MODE_STANDALONE = 0;
    private static final int MODE_PRIMARY = 1;
    private static final int MODE_SECONDARY = 2;
    Timer heartbeatTimer;
    /**
     * 2 while suspended or standalone and 1 otherwise, as set by resetStatusFlags;
     * applyNewSettings also sets 2 when it asks for a restart.
     */
    volatile int restartState;
    /**
     * skipHeartbeat sets it to 18; checkServerStatus makes servers working only while it is 0.
     */
    volatile int skipCounter;
    /**
     * While true, broadcastRedundancy and broadcastHeartbeat send nothing.
     */
    private volatile boolean suspended;
    /**
     * Counts consecutive checkServerStatus passes with no working slot while this server is first
     * in priority; it is static, so it is shared by the class rather than held per object.
     */
    private static int peerMissCount;
    /**
     * Status value that setRealStatus will not write over a status that is already working.
     */
    private static final int REAL_ACTIVE_PREPARE = 12;
    /**
     * Known server Group objects keyed by host and by server id. loadRedundancySettings and
     * applyNewSettings clear both maps and re-register the local server.
     */
    private final ConcurrentHashMap<String, Group> serversByHost;
    private final ConcurrentHashMap<String, Group> serversById;
    private static final int MAX_HISTORY = 100;
    /**
     * Stops periodic heartbeats sent without custom settings, while heartbeats built from custom
     * settings still go out.
     */
    private boolean suppressHeartbeat;
    /**
     * Newest events sit at the tail; addEvent keeps at most MAX_HISTORY entries, and each access
     * locks the deque itself.
     */
    private ArrayDeque<BaseEvent> eventHistory;
    private CallTracker redundancyTracer;
    /**
     * prevGroupId and lastBroadcastGroupId let broadcastHeartbeat refuse to return to the group id
     * it has just left.
     */
    private String prevGroupId;
    private String lastBroadcastGroupId;
    /**
     * True when no switch is running; startSwitchStatus clears it and finishSwitchStatus sets it
     * again.
     */
    private boolean standby;
    /**
     * Millisecond timestamp handed out by the last successful startSwitchStatus; only that value
     * ends the switch.
     */
    private long switchToken;
    private CallTracker statusTracer;
    
    public static ServerGroup getInstance() {
        return ServerGroup.instance;
    }
    
    /**
     * Reads standby between a statusTracer enter and leave at level 0. Element 1 of the stack
     * trace is normally this method's own frame, which gives a Class.method label. The entered
     * flag makes leave run only after enter has succeeded.
     */
    public boolean isStandby() {
        boolean entered = false;
        try {
            final String className = Thread.currentThread().getStackTrace()[1].getClassName();
            final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
            this.statusTracer.enter(className + "." + methodName, 0);
            entered = true;
            return this.standby;
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            if (entered) {
                this.statusTracer.leave(0);
            }
        }
    }
    
    // Returns a token for finishSwitchStatus, or -1 while another switch is still in progress.
    public long startSwitchStatus() {
        boolean entered = false;
        try {
            final String className = Thread.currentThread().getStackTrace()[1].getClassName();
            final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
            this.statusTracer.enter(className + "." + methodName, 1);
            entered = true;
            // A cleared standby flag means another switch already holds the token, so the caller
            // gets -1 and must not go on.
            if (!this.standby) {
                return -1L;
            }
            this.standby = false;
            // The current time in milliseconds becomes the token, so only the caller that started
            // this switch can end it.
            return this.switchToken = System.currentTimeMillis();
        }
        catch (Exception e) {
            System.out.println("startSwitchStatusProcess exception : " + e.getMessage());
            e.printStackTrace();
            return -1L;
        }
        finally {
            if (entered) {
                this.statusTracer.leave(1);
            }
        }
    }
    
    /**
     * Ends the switch begun by startSwitchStatus and returns true only for the token it handed
     * out. Negative or mismatched tokens return false before the tracer is entered, so leave never
     * runs for them. Example: startSwitchStatus returns T, a second start meanwhile gets -1, and
     * finishSwitchStatus(T) sets standby again so the next start succeeds.
     */
    public boolean finishSwitchStatus(final long token) {
        boolean entered = false;
        try {
            if (token < 0L) {
                return false;
            }
            if (token != this.switchToken) {
                return false;
            }
            final String className = Thread.currentThread().getStackTrace()[1].getClassName();
            final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
            this.statusTracer.enter(className + "." + methodName, 1);
            entered = true;
            this.standby = true;
            System.out.println("qpqpqpqpqpq !!!!!!! Switch to StandBy completed !!!!!!");
            return true;
        }
        catch (Exception e) {
            System.out.println("finishSwitchStatusProcess exception : " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        finally {
            if (entered) {
                this.statusTracer.leave(1);
            }
        }
    }
    
    /**
     * Allocates every per-slot array at MAX_SERVERS so slots 0 to 5 can be indexed before any
     * configuration is loaded. standby starts true so the first startSwitchStatus succeeds.
     */
    private ServerGroup() {
        this.lastStatus = new ServerStats();
        this.skipCounter = 0;
        this.suspended = false;
        this.serversByHost = new ConcurrentHashMap<String, Group>();
        this.serversById = new ConcurrentHashMap<String, Group>();
        this.suppressHeartbeat = false;
        this.eventHistory = new ArrayDeque<BaseEvent>();
        this.redundancyTracer = new CallTracker();
        this.prevGroupId = "";
        this.lastBroadcastGroupId = "";
        this.standby = true;
        this.switchToken = -1L;
        this.statusTracer = new CallTracker();
        this.hosts = new String[MAX_SERVERS];
        this.serverIds = new String[MAX_SERVERS];
        this.serverStatusArray = new ServerSettings[MAX_SERVERS];
        this.managerMonitors = new RedundantDbThread[MAX_SERVERS];
        this.sessionLists = new SessionReplicator[MAX_SERVERS];
        this.managers = new RedundancyManager[MAX_SERVERS];
        this.selfStatusArray = new DeviceProfileColumns[MAX_SERVERS];
    }
    
    /**
     * The order matters. loadRedundancySettings sets mode, groupId and localServer for
     * rebuildServerList, which in turn sets serverCount, selfIndex, hosts, serverIds and
     * localStatus for startManagers. Clearing groupActive first means a group that startManagers
     * finds active counts as a change, so setGlobalServerStatus runs and posts its events.
     */
    public void reinitialize() {
        this.groupActive = false;
        this.loadRedundancySettings();
        this.rebuildServerList();
        this.startManagers();
    }
    
    private void rebuildServerList() {
        final HashMap<String, HashMap<String, Object>> netInfo = CrossPlatformIpChangeMonitor.copyLocalNetworkInfo();
        int newCount = 1;
        int newIndex = -1;
        String localHost = this.localServer.getAddr().getHost();
        if (this.mode == 0) {
            newIndex = 0;
        }
        else if (this.mode == 1 && (localHost.equals(this.redundancySettings.getPrimaryHost()) || ServerMain.getManagerInfo().getManagerId().equals(this.redundancySettings.getPrimaryId()))) {
            newIndex = 0;
        }
        else if (newIndex == -1 && this.mode == 1) {
            // the primary id may be a local MAC address followed by "0000"
            for (final String key : netInfo.keySet()) {
                final HashMap<String, Object> nicInfo = netInfo.get(key);
                final String mac = (String) nicInfo.get("mac");
                if ((mac + "0000").equals(this.redundancySettings.getPrimaryId())) {
                    newIndex = 0;
                    break;
                }
            }
        }
        Device2[] serverMembers = this.redundancySettings.getSecondaryList();
        // The group grows beyond one slot only with a non-blank group id, a secondary list and a
        // found slot.
        if (StringUtils.isNotBlank(this.groupId)) {
            if (serverMembers != null) {
                if (this.mode == 2) {
                    // A secondary entry without a server id is matched by host; one with an id is
                    // matched only by manager id.
                    for (int i = 0; i < serverMembers.length; ++i) {
                        if (serverMembers[i].serverID == null || serverMembers[i].serverID.length() <= 0) {
                            if (localHost.equals(serverMembers[i].host)) {
                                newIndex = i + 1;
                                break;
                            }
                        }
                        else if (ServerMain.getManagerInfo().getManagerId().equals(serverMembers[i].serverID)) {
                            newIndex = i + 1;
                            break;
                        }
                    }
                }
                if (newIndex >= 0) {
                    newCount = 1 + serverMembers.length;
                    // Example: seven secondaries give 8, which is clamped to 6, so only the first
                    // five secondaries get slots.
                    if (newCount > MAX_SERVERS) {
                        newCount = MAX_SERVERS;
                    }
                }
            }
        }
        else if (this.mode == 2 && this.redundancySettings.getStatus() == 0) {
            serverMembers = new Device2[1];
            serverMembers[0] = new Device2();
            serverMembers[0].host = localHost;
            serverMembers[0].serverID = ServerMain.getManagerInfo().getManagerId();
            newCount = 1 + serverMembers.length;
            newIndex = 1;
            this.redundancySettings.setSecondaryList(serverMembers);
        }
        this.serverCount = newCount;
        this.selfIndex = newIndex;
        // This refresh runs after serverCount and selfIndex change but before hosts and serverIds
        // are refilled below.
        ServerMain.getRedundancyListener().refresh();
        // Slot 0 gets the local host in standalone mode and the primary host otherwise; a primary
        // with a blank primary id uses its own manager id. Slots within serverCount copy secondary
        // entry i-1, and the remaining slots are blanked.
        for (int i = 0; i < MAX_SERVERS; ++i) {
            if (i == 0) {
                if (this.mode == 0) {
                    this.hosts[i] = localHost;
                }
                else {
                    this.hosts[i] = this.redundancySettings.getPrimaryHost();
                }
                if (this.mode == 1) {
                    if (this.redundancySettings.getPrimaryId() == null || this.redundancySettings.getPrimaryId().length() == 0) {
                        this.serverIds[i] = ServerMain.getManagerInfo().getManagerId();
                    }
                    else {
                        this.serverIds[i] = this.redundancySettings.getPrimaryId();
                    }
                }
                else {
                    this.serverIds[i] = this.redundancySettings.getPrimaryId();
                }
            }
            else if (i < this.serverCount) {
                this.hosts[i] = serverMembers[i - 1].host;
                this.serverIds[i] = serverMembers[i - 1].serverID;
            }
            else {
                this.hosts[i] = "";
                this.serverIds[i] = "";
            }
        }
        // Built last because it reads mode, groupId and the fresh settings.
        this.localStatus = this.createLocalServerInfo(this.redundancySettings);
    }
    
    /**
     * Hands each existing manager to a ServerStopTask on the ServerMain executor, waits a fixed
     * two seconds, then clears every per-slot array so that startManagers can rebuild them. An
     * interrupt ends the wait early, and the slots are cleared whether or not the stops have
     * finished.
     */
    private void resetManagers() {
        for (int i = 0; i < MAX_SERVERS; ++i) {
            if (this.managers[i] != null) {
                final RedundancyManager mgr = this.managers[i];
                ServerMain.execute(new ServerStopTask(this, mgr));
            }
        }
        try {
            Thread.sleep(2000L);
        }
        catch (InterruptedException ex) {}
        for (int j = 0; j < MAX_SERVERS; ++j) {
            this.serverStatusArray[j] = null;
            this.managerMonitors[j] = null;
            this.sessionLists[j] = null;
            this.selfStatusArray[j] = null;
            this.managers[j] = null;
        }
    }
    
    /**
     * Creates status, monitor, session and manager objects for each slot within serverCount except
     * selfIndex. Slots after this server get role 1 with the primary flag and groupEnabled. Slots
     * before it get role 2 and groupEnabled false, with the flag true only for slot 0 when the
     * settings status is 1. Example: selfIndex 2 of 4 gives role 2 to slots 0 and 1 and role 1 to
     * slot 3; with selfIndex -1, every slot gets role 1.
     */
    private void startManagers() {
        boolean isPrimary = false;
        boolean groupEnabled = false;
        final boolean isPrimaryMode = this.isPrimaryMode();
        if (isPrimaryMode) {
            isPrimary = true;
        }
        else {
            isPrimary = false;
        }
        // groupEnabled is false only for a primary whose group is already active.
        if (!this.isPrimaryMode()) {
            groupEnabled = true;
        }
        else if (this.isGroupActive()) {
            groupEnabled = false;
        }
        else {
            groupEnabled = true;
        }
        for (int i = 0; i < this.serverCount; ++i) {
            if (i != this.selfIndex) {
                this.serverStatusArray[i] = this.localStatus.copy();
                this.selfStatusArray[i] = new DeviceProfileColumns();
                this.managerMonitors[i] = new RedundantDbThread();
                this.sessionLists[i] = new SessionReplicator();
                this.managers[i] = new RedundancyManager();
                final String id = this.serverIds[i];
                final HostPortAddress hostPort = new HostPortAddress(this.hosts[i], ServerMain.getPort(this.hosts[i]));
                if (i > this.selfIndex) {
                    this.serverStatusArray[i].serverMode = 1;
                    final RedundancyStatus rs = new RedundancyStatus(1, id, hostPort, isPrimary);
                    this.managers[i].initialize(i, rs, groupEnabled);
                }
                else {
                    boolean isPrimaryPeer = false;
                    if (i == 0) {
                        if (this.redundancySettings.getStatus() == 1) {
                            isPrimaryPeer = true;
                        }
                    }
                    this.serverStatusArray[i].serverMode = 2;
                    final RedundancyStatus rs = new RedundancyStatus(2, id, hostPort, isPrimaryPeer);
                    this.managers[i].initialize(i, rs, false);
                }
                // The manager's peer Group is registered by host and, when the slot has an id, by
                // id, so getServers can find it.
                final Group targetServer = this.managers[i].getPeerServer();
                if (targetServer != null) {
                    this.registerServer(targetServer);
                    if (id != null) {
                        if (id.length() > 0) {
                            this.registerServerById(targetServer, id);
                        }
                    }
                }
            }
        }
        // Recomputed only after all managers exist, because isWorking needs a manager in the slot.
        this.updateGroupActive();
    }
    
    /**
     * Loads lazily; loading also resets localServer, mode, groupId and both server maps.
     */
    public BackupSettings2 getRedundancySettings() {
        if (this.redundancySettings == null) {
            this.loadRedundancySettings();
        }
        return this.redundancySettings;
    }
    
    public int getMode() {
        return this.mode;
    }
    
    public String getGroupId() {
        return this.groupId;
    }
    
    public boolean isStandalone() {
        return this.mode == 0;
    }
    
    public boolean isPrimaryMode() {
        return this.mode == 1;
    }
    
    public boolean isSecondaryMode() {
        return this.mode == 2;
    }
    
    public boolean isGroupActive() {
        return this.groupActive;
    }
    
    /**
     * Returns this server's own slot, not the working one, and -1 when no entry in the settings
     * matched.
     */
    public int getActiveIndex() {
        return this.selfIndex;
    }
    
    public boolean applyRedundancy(final String address, final ServerSettings settings) {
        final boolean changed = false;
        if (this.serverCount > 0 && this.isSecondaryMode()) {
            final RedundancyManager sMgr = this.getManagerByHost(address);
            if (sMgr != null && sMgr.getIndex() == 0 && !StringUtils.equals(this.groupId, settings.groupId)) {}
        }
        return changed;
    }
    
    /**
     * Null for the self slot and for slots that startManagers did not fill; the index must be 0 to
     * 5.
     */
    public RedundantDbThread getStatusHolder(final int index) {
        return this.managerMonitors[index];
    }
    
    public SessionReplicator getSessionReplicator(final int index) {
        return this.sessionLists[index];
    }
    
    /**
     * Summarises the group. total is serverCount, and status is 2 when the group is active and 1
     * otherwise. For a secondary with a slot 0 manager it adds the primary host and that manager's
     * local state; otherwise the address is empty and the state is 0.
     */
    public ServerStats getStatusSnapshot() {
        final ServerStats s = new ServerStats();
        s.total = this.serverCount;
        s.mode = this.localServer.getMode();
        if (this.groupActive) {
            s.status = 2;
        }
        else {
            s.status = 1;
        }
        if (this.selfIndex > 0 && this.managers[0] != null) {
            s.peerAddr = this.hosts[0];
            s.state = this.managers[0].getLocalServer().getState();
        }
        else {
            s.peerAddr = "";
            s.state = 0;
        }
        return s;
    }
    
    /**
     * Copies each field that differs from lastStatus and reports whether any did, so a caller can
     * pass getStatusSnapshot here to detect change. Example: if only peerAddr changed, it returns
     * true and stores the new address, and a second identical call returns false.
     * StringUtils.equals treats two null addresses as equal.
     */
    public boolean applyStatusSnapshot(final ServerStats snapshot) {
        boolean changed = false;
        if (this.lastStatus.total != snapshot.total) {
            changed = true;
            this.lastStatus.total = snapshot.total;
        }
        if (this.lastStatus.mode != snapshot.mode) {
            changed = true;
            this.lastStatus.mode = snapshot.mode;
        }
        if (this.lastStatus.state != snapshot.state) {
            changed = true;
            this.lastStatus.state = snapshot.state;
        }
        if (this.lastStatus.status != snapshot.status) {
            changed = true;
            this.lastStatus.status = snapshot.status;
        }
        if (!StringUtils.equals(this.lastStatus.peerAddr, snapshot.peerAddr)) {
            changed = true;
            this.lastStatus.peerAddr = snapshot.peerAddr;
        }
        return changed;
    }
    
    /**
     * Checks only the upper bound; a negative index throws.
     */
    public RedundancyManager getManager(final int index) {
        if (index < this.serverCount) {
            return this.managers[index];
        }
        return null;
    }
    
    /**
     * Returns the manager of the first slot within serverCount whose host equals targetHost, which
     * must be non-null. The self slot yields null because it has no manager.
     */
    public RedundancyManager getManagerByHost(final String targetHost) {
        for (int i = 0; i < this.serverCount; ++i) {
            if (targetHost.equals(this.hosts[i])) {
                return this.managers[i];
            }
        }
        return null;
    }
    
    public RedundancyManager getManagerById(final String targetId) {
        if (targetId == null || targetId.length() == 0) {
            return null;
        }
        for (int i = 0; i < this.serverCount; ++i) {
            if (targetId.equals(this.serverIds[i])) {
                return this.managers[i];
            }
        }
        return null;
    }
    
    /**
     * The index must not be negative; an index beyond the array returns null.
     */
    public RedundancyManager getManagerOrNull(final int index) {
        if (index < this.managers.length && this.managers[index] != null) {
            final RedundancyManager manager = this.managers[index];
            if (manager != null) {
                return manager;
            }
        }
        return null;
    }
    
    /**
     * Compares by identity, so the Group must be the same object the manager holds. It scans all
     * six slots, not only those within serverCount.
     */
    public RedundancyManager findManagerByServer(final Group targetServer) {
        for (int i = 0; i < MAX_SERVERS; ++i) {
            final RedundancyManager manager = this.managers[i];
            if (manager != null) {
                if (targetServer == manager.getLocalServer() || targetServer == manager.getPeerServer()) {
                    return manager;
                }
            }
        }
        return null;
    }
    
    /**
     * Joins the sessions of each non-null replicator in slot order.
     */
    public SessionInfo[] getSessions(final String host) {
        SessionInfo[] result = new SessionInfo[0];
        for (int i = 0; i < MAX_SERVERS; ++i) {
            if (this.sessionLists[i] != null) {
                result = StringUtils2.concat(result, this.sessionLists[i].getSessions());
            }
        }
        return result;
    }
    
    /**
     * A working server returns live connections from the session registry; otherwise it returns
     * slot 0's replicated list, or an empty array when slot 0 has no replicator.
     */
    public Connection2[] getSessionSnapshot(final String host) {
        if (ServerMain.getGlobalSelf().isWorking()) {
            return ServerMain.getSessionRegistry().getConnectionsFor(host);
        }
        if (this.sessionLists[0] != null) {
            return this.sessionLists[0].getConnections();
        }
        return new Connection2[0];
    }
    
    public void stopAllManagers() {
        this.stopManagers(false);
    }
    
    /**
     * Reconciles the managers with the current layout. A running manager at the self slot or
     * beyond serverCount is stopped on this thread, and a stopped manager in a valid peer slot is
     * started through a ServerStartTask. Running managers in valid slots are left alone, so
     * stopAllManagers also starts managers. ignoreFirst skips slot 0.
     */
    private void stopManagers(final boolean ignoreFirst) {
        for (int i = ignoreFirst ? 1 : 0; i < MAX_SERVERS; ++i) {
            if (this.managers[i] != null) {
                final RedundancyManager manager = this.managers[i];
                if (manager.isRunning()) {
                    if (i >= this.serverCount || i == this.selfIndex) {
                        try {
                            manager.doStop();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                else if (i < this.serverCount && i != this.selfIndex) {
                    ServerMain.execute(new ServerStartTask(this, manager));
                }
            }
        }
    }
    
    /**
     * Calls changeStatus only when the value differs from the manager's local Group status.
     */
    private void syncManagerStatus(final RedundancyManager sMgr, final int status) {
        if (status != sMgr.getLocalServer().getStatus()) {
            sMgr.changeStatus(status);
        }
    }
    
    /**
     * Stores a new self status for the manager's slot and returns false when it is refused.
     * Statuses 5, 6, 7, 9, 10 and 11 also set the manager's local status to 1. Statuses 13, 14 and
     * 15 set it to 2 and ask the other non-working managers to switch to working. Statuses 0, 2
     * and 3 are only stored, and other values change nothing.
     */
    public boolean changeManagerSelfStatus(final RedundancyManager sMgr, final int selfStatus) {
        final int mIndex = sMgr.getIndex();
        final int oldSelfStatus = this.getSelfStatus(mIndex);
        System.err.println("<M><M><M> changeManagerRealSelfStatus mIndex : " + mIndex + "  lastSelfStatus : " + oldSelfStatus + " selfStatus : " + selfStatus);
        switch (selfStatus) {
            case 0: {
                this.setRealStatus(mIndex, 0);
                break;
            }
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11: {
                this.setRealStatus(mIndex, selfStatus);
                this.syncManagerStatus(sMgr, 1);
                break;
            }
            case 2:
            case 3: {
                this.setRealStatus(mIndex, selfStatus);
                break;
            }
            // For REAL_ACTIVE_PREPARE: if another slot's peer is real active, it sleeps one second
            // and gives up with false. Otherwise it waits without limit while any other slot is
            // waiting, then retries setRealStatus each second until it is accepted.
            case 12: {
                while (true) {
                    if (this.findOtherPeerActive(mIndex) >= 0) {
                        try {
                            Thread.sleep(1000L);
                        }
                        catch (InterruptedException ex) {}
                        System.err.println("<M><M><M> hasOtherPeerActive changeManagerRealSelfStatus mIndex : " + mIndex + "  lastSelfStatus : " + oldSelfStatus + " selfStatus : " + selfStatus);
                        return false;
                    }
                    while (this.findOtherWaiting(mIndex) >= 0) {
                        try {
                            Thread.sleep(1000L);
                        }
                        catch (InterruptedException ex2) {}
                        System.err.println("<M><M><M> hasOtherPeerWaiting changeManagerRealSelfStatus mIndex : " + mIndex + "  lastSelfStatus : " + oldSelfStatus + " selfStatus : " + selfStatus);
                    }
                    // setRealStatus can still refuse if a peer has become real active since the
                    // check above, in which case the loop starts again.
                    if (this.setRealStatus(mIndex, selfStatus)) {
                        System.err.println("<M><M><M> setRealStatus changeManagerRealSelfStatus mIndex : " + mIndex + "  lastSelfStatus : " + oldSelfStatus + " selfStatus : " + selfStatus);
                        break;
                    }
                    try {
                        Thread.sleep(1000L);
                    }
                    catch (InterruptedException ex3) {}
                }
                break;
            }
            case 13:
            case 14:
            case 15: {
                if (this.setRealStatus(mIndex, selfStatus)) {
                    System.err.println("<M><M><M> setRealStatus changeManagerRealSelfStatus mIndex : " + mIndex + "  lastSelfStatus : " + oldSelfStatus + " selfStatus : " + selfStatus);
                    this.syncManagerStatus(sMgr, 2);
                    this.switchOthersWorkingExcept(mIndex);
                    break;
                }
                // Refused because another slot's peer is real active; no local status or peer
                // change happens.
                return false;
            }
        }
        // Only a change in DeviceProfileColumns.isWorking between the old and new status notifies
        // power-on, sends events to the peers and recomputes groupActive.
        if (DeviceProfileColumns.isWorking(oldSelfStatus) != DeviceProfileColumns.isWorking(selfStatus)) {
            sMgr.notifyPowerOn();
            System.err.println("<M><M><M> changeManagerRealSelfStatus  serverManager.notifyPowerOn " + this.getSelfStatus(mIndex));
            this.notifyPeerManagers(sMgr);
            System.err.println("<M><M><M> changeManagerRealSelfStatus  detectOtherServers " + this.getSelfStatus(mIndex));
            this.updateGroupActive();
            System.err.println("<M><M><M> changeManagerRealSelfStatus  updateGroupServerStatus " + this.getSelfStatus(mIndex));
        }
        return true;
    }
    
    /**
     * Describes the given settings rather than this server's live state: the primary host's
     * address, the settings' mode and id, and one ServerState per configured server, with slot 0
     * as the primary. Ids are packed into 8 bytes and set only when non-empty. Any exception, such
     * as an unresolvable primary host, is printed and the partly filled object is returned.
     */
    private ServerSettings createServerInfo(final BackupSettings2 rs) {
        final ServerSettings settings = new ServerSettings();
        try {
            settings.devId = StringUtils2.toBytes(ServerMain.getManagerInfo().getManagerId(), 8);
            settings.devName = this.localServer.getName();
            settings.devType = (short)(ServerMain.isExtendedModel() ? 769 : 768);
            settings.fwVersion = StringUtils2.parseVersion(this.localServer.getFwVersion());
            settings.hwVersion = 2;
            final InetAddress address = InetAddress.getByName(rs.getPrimaryHost());
            settings.ipAddr = address.getAddress();
            settings.port = (short)ServerMain.getNetworkConfig().getDeviceInterfacePort();
            settings.serverMode = (byte)rs.getMode();
            settings.groupId = rs.getId();
            // One state per secondary plus one for the primary; a null secondary list gives a
            // single state.
            settings.serverStates = new ServerState[(rs.getSecondaryList() == null ? 0 : rs.getSecondaryList().length) + 1];
            for (int i = 0; i < settings.serverStates.length; ++i) {
                if (i == 0) {
                    settings.serverStates[i] = settings.createState(rs.getPrimaryHost());
                    if (rs.getPrimaryId() != null && rs.getPrimaryId().length() > 0) {
                        settings.serverStates[i].serverId = StringUtils2.toBytes(rs.getPrimaryId(), 8);
                    }
                }
                else {
                    if (rs.getSecondaryList() == null) {
                        continue;
                    }
                    if (rs.getSecondaryList().length <= 0) {
                        continue;
                    }
                    settings.serverStates[i] = settings.createState(rs.getSecondaryList()[i - 1].host);
                    if (rs.getSecondaryList()[i - 1].serverID == null || rs.getSecondaryList()[i - 1].serverID.length() <= 0) {
                        continue;
                    }
                    settings.serverStates[i].serverId = StringUtils2.toBytes(rs.getSecondaryList()[i - 1].serverID, 8);
                }
            }
            settings.derbyport = ServerMain.getPortManager().getDerbyPort();
            settings.dbversion = ServerMain.getDbVersion();
            settings.secondaryPort = (short)ServerMain.getPortManager().getServerRedundancyPort();
            final String ipInfo = this.getLocalIpList();
            settings.IPList = ipInfo;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return settings;
    }
    
    /**
     * Unlike createServerInfo, takes the device id and address from the local server, and the mode
     * and group id from this object's fields; an unresolvable local host becomes four zero bytes.
     * Every secondary gets a state and an 8-byte id, blank ids included.
     */
    private ServerSettings createLocalServerInfo(final BackupSettings2 rs) {
        final ServerSettings settings = new ServerSettings();
        settings.devId = StringUtils2.toBytes(this.localServer.getId(), 8);
        settings.devName = this.localServer.getName();
        settings.devType = (short)(ServerMain.isExtendedModel() ? 769 : 768);
        settings.fwVersion = StringUtils2.parseVersion(this.localServer.getFwVersion());
        settings.hwVersion = 2;
        try {
            final InetAddress address = InetAddress.getByName(this.localServer.getAddr().getHost());
            settings.ipAddr = address.getAddress();
        }
        catch (UnknownHostException e) {
            settings.ipAddr = new byte[4];
        }
        settings.port = (short)ServerMain.getNetworkConfig().getDeviceInterfacePort();
        settings.serverMode = (byte)this.mode;
        settings.groupId = this.groupId;
        final Device2[] serverList = rs.getSecondaryList() == null ? new Device2[0] : rs.getSecondaryList();
        settings.serverStates = new ServerState[serverList.length + 1];
        settings.serverStates[0] = settings.createState(rs.getPrimaryHost());
        settings.serverStates[0].serverId = StringUtils2.toBytes(rs.getPrimaryId(), 8);
        for (int i = 0; i < serverList.length; ++i) {
            settings.serverStates[i + 1] = settings.createState(serverList[i].host);
            settings.serverStates[i + 1].serverId = StringUtils2.toBytes(serverList[i].serverID, 8);
        }
        settings.derbyport = ServerMain.getPortManager().getDerbyPort();
        settings.dbversion = ServerMain.getDbVersion();
        settings.secondaryPort = (short)ServerMain.getPortManager().getServerRedundancyPort();
        final String ipInfo = this.getLocalIpList();
        settings.IPList = ipInfo;
        return settings;
    }
    
    /**
     * Refreshes the slot states in place. The group id is always written, but the states are left
     * alone when the array is shorter than serverCount. The self slot is filled from the local
     * server and the others from their manager's peer Group when both exist. It is synchronized
     * with updatePeerDevId, which writes into the same arrays.
     */
    private synchronized void buildStatusInfo(final ServerSettings settings) {
        settings.groupId = this.groupId;
        if (settings.serverStates == null || settings.serverStates.length < this.serverCount) {
            return;
        }
        for (int i = 0; i < this.serverCount; ++i) {
            final ServerState ds = settings.serverStates[i];
            if (i == this.selfIndex) {
                this.fillServerState(ds, this.localServer);
            }
            else {
                final RedundancyManager serverManager = this.managers[i];
                if (serverManager == null) {
                    continue;
                }
                final Group server = serverManager.getPeerServer();
                if (server == null) {
                    continue;
                }
                this.fillServerState(ds, server);
            }
        }
    }
    
    /**
     * Rebuilds the 8-byte server id from the Group id; an unresolvable host gives 0.0.0.0.
     */
    private void fillServerState(final ServerState ds, final Group server) {
        ds.mDevId = server.getId();
        ds.serverId = StringUtils2.toBytes(ds.mDevId, 8);
        ds.mAddress = server.getAddr();
        try {
            final InetAddress address = InetAddress.getByName(ds.mAddress.getHost());
            ds.serverIpAddr = address.getAddress();
        }
        catch (UnknownHostException e) {
            ds.serverIpAddr = new byte[] { 0, 0, 0, 0 };
        }
    }
    
    /**
     * Returns the slot's shared ServerSettings after updating it in place rather than a copy, so
     * repeated calls for one slot return the same object. The slot must have been filled by
     * startManagers. serverStatus comes from the manager's local Group and realStatus from
     * getRealStatusFor.
     */
    public ServerSettings getServerStatus(final RedundancyManager sMgr) {
        if (sMgr == null) {
            return null;
        }
        final int mIndex = sMgr.getIndex();
        final ServerSettings status = this.serverStatusArray[mIndex];
        this.buildStatusInfo(status);
        status.serverStatus = (byte)sMgr.getLocalServer().getStatus();
        status.realStatus = (byte)this.getRealStatusFor(mIndex);
        return status;
    }
    
    /**
     * When the sender's group id equals this group's, copies its devId bytes into entry mIndex of
     * every slot's state list. The copy writes into the existing serverId array, which must be at
     * least devId.length long. groupId must be non-null.
     */
    public synchronized void updatePeerDevId(final int mIndex, final ServerSettings status) {
        if (this.managers[mIndex] != null) {
            if (this.isPrimaryMode() || !this.groupId.equals(status.groupId)) {}
            if (status.realStatus >= 12) {}
        }
        if (this.groupId.equals(status.groupId)) {
            for (int i = 0; i < this.serverCount; ++i) {
                final ServerSettings s = this.serverStatusArray[i];
                if (s != null) {
                    if (s.serverStates != null) {
                        if (mIndex < s.serverStates.length) {
                            final ServerState ds = s.serverStates[mIndex];
                            System.arraycopy(status.devId, 0, ds.serverId, 0, status.devId.length);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Sends this slot's status as a HandshakeCommand request with the given option to targetId,
     * through the network interface of the manager's local address. Nothing is sent while
     * suspended, for a null manager, or when no local IP address is found. The slot's shared
     * ServerSettings is updated in place with the current database version, ports and IP list.
     */
    public void broadcastRedundancy(final RedundancyManager sMgr, final String targetId, final int opt) {
        if (this.suspended) {
            if ((ServerGroup.debugFlags & 0x10) > 0) {
                ServerGroup.log.debug("Skip UDP RedundancyInfo command {} because restart is pending.", Integer.toHexString(opt));
            }
            return;
        }
        if (sMgr == null) {
            return;
        }
        final Group localServer = sMgr.getLocalServer();
        final ServerSettings deviceInfo = this.getServerStatus(sMgr);
        deviceInfo.dbversion = ServerMain.getDbVersion();
        deviceInfo.derbyport = ServerMain.getPortManager().getDerbyPort();
        deviceInfo.secondaryPort = (short)ServerMain.getPortManager().getServerRedundancyPort();
        final String ipInfo = this.getLocalIpList();
        if (ipInfo == null) {
            return;
        }
        if (ipInfo.length() == 0) {
            return;
        }
        deviceInfo.IPList = ipInfo;
        final Packet packet = new HandshakeCommand().buildRequest(opt, deviceInfo);
        if ((ServerGroup.debugFlags & 0x10) > 0) {
            ServerGroup.log.debug("Manager[No{}] Broadcast service to {} via NIC:{}", sMgr.getIndex(), targetId, localServer.getAddr());
        }
        try {
            Broadcaster.broadcast(targetId, packet, InetAddress.getByName(localServer.getAddr().getHost()));
        }
        catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * A negative status writes nothing and only logs. A working status is refused with false while
     * another slot's peer is real active, and REAL_ACTIVE_PREPARE does not overwrite a status that
     * is already working. Otherwise the value is stored, and true is returned even when nothing
     * changed. Example: a working slot asked for 12 keeps its status and returns true. The slot
     * must have an entry.
     */
    public synchronized boolean setRealStatus(final int mIndex, final int status) {
        final int oldPeerStatus = this.getPeerStatus(mIndex);
        final int oldSelfStatus = this.selfStatusArray[mIndex].selfStatus;
        if (status >= 0) {
            if (DeviceProfileColumns.isWorking(status) && this.findOtherPeerActive(mIndex) >= 0) {
                return false;
            }
            if (status == REAL_ACTIVE_PREPARE && DeviceProfileColumns.isWorking(this.selfStatusArray[mIndex].selfStatus)) {
                if ((ServerGroup.debugFlags & 0x1) > 0) {
                    ServerGroup.log.debug("setRealStatus [No{}] to REAL_ACTIVE_PREPARE", mIndex);
                }
            }
            else {
                this.selfStatusArray[mIndex].selfStatus = status;
            }
        }
        if (oldSelfStatus != this.selfStatusArray[mIndex].selfStatus) {
            ServerGroup.log.debug(">>>>>> Manager[No{}] peerStatus={}; oldselfStatus={}, newselfStatus={}", mIndex, oldPeerStatus, oldSelfStatus, (status >= 0) ? status : (-this.selfStatusArray[mIndex].selfStatus));
        }
        return true;
    }
    
    /**
     * A slot without an entry, such as the self slot, reads as peer status 1.
     */
    public int getPeerStatus(final int mIndex) {
        if (this.selfStatusArray[mIndex] != null) {
            return this.selfStatusArray[mIndex].peerStatus;
        }
        return 1;
    }
    
    /**
     * There is no null check, so the slot must have an entry.
     */
    public int getSelfStatus(final int mIndex) {
        return this.selfStatusArray[mIndex].selfStatus;
    }
    
    /**
     * Returns the first other slot within serverCount that is waiting, or -1; passing -1 as mIndex
     * checks every slot.
     */
    protected int findOtherWaiting(final int mIndex) {
        int index = -1;
        for (int i = 0; i < this.serverCount; ++i) {
            if (i != mIndex) {
                if (this.isWaiting(i)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }
    
    /**
     * Same scan as findOtherWaiting, for slots whose peer is real active; isFirstPriority passes
     * -1 to include every slot.
     */
    protected int findOtherPeerActive(final int mIndex) {
        int index = -1;
        for (int i = 0; i < this.serverCount; ++i) {
            if (i != mIndex) {
                if (this.isPeerRealActive(i)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }
    
    /**
     * Like findOtherWaiting, but for working slots that also have a manager.
     */
    protected int findOtherWorking(final int mIndex) {
        int index = -1;
        for (int i = 0; i < this.serverCount; ++i) {
            if (this.managers[i] != null) {
                if (i != mIndex) {
                    if (DeviceProfileColumns.isWorking(this.selfStatusArray[i].selfStatus)) {
                        index = i;
                        break;
                    }
                }
            }
        }
        return index;
    }
    
    /**
     * Calls switchToWorking(null) on each manager in another slot whose self status is not
     * working; slots that are already working are skipped.
     */
    protected void switchOthersWorkingExcept(final int targetIndex) {
        final List list = new ArrayList();
        for (int i = 0; i < this.serverCount; ++i) {
            final RedundancyManager serverManager = this.managers[i];
            if (i != targetIndex) {
                if (serverManager != null) {
                    if (this.isWorking(i)) {
                        continue;
                    }
                    System.err.println(" tryToSwitchOthersWorking index :" + targetIndex);
                    serverManager.switchToWorking(null);
                }
            }
        }
    }
    
    /**
     * Runs under the switch token and returns at once if another switch holds it. Each listed slot
     * must have a manager, and one that is already working is only logged. The token is released
     * on both the normal and the exception path.
     */
    public void switchOthersToWorking(final List<Integer> mIndex) {
        final long token = this.startSwitchStatus();
        if (token < 0L) {
            return;
        }
        try {
            final RedundancyManager[] mgr = new RedundancyManager[mIndex.size()];
            final int[] newStatus = new int[mgr.length];
            for (int i = 0; i < mIndex.size(); ++i) {
                final int mi = mIndex.get(i);
                mgr[i] = this.managers[mi];
                if (mgr[i].isWorking()) {
                    ServerGroup.log.debug("[No{}] Trying to switch to WORKING mode while it is already in WORKING mode", mi);
                }
                else if (DeviceProfileColumns.isWorking(this.getSelfStatus(mi))) {}
            }
            this.finishSwitchStatus(token);
        }
        catch (Exception e) {
            System.out.println("Exception tryToSwitchOthersWorking--->updateGroupServerStatus : " + e.getMessage());
            e.printStackTrace();
            if (token > 0L) {
                this.finishSwitchStatus(token);
            }
        }
    }
    
    /**
     * Collects every other slot that has a manager and is working, with -1 selecting all of them.
     * After the standby switch it refreshes accounts and sessions and ignores any exceptions from
     * that.
     */
    public void switchOthersToStandbyExcept(final int mIndex) {
        final List list = new ArrayList();
        for (int i = 0; i < this.serverCount; ++i) {
            final RedundancyManager serverManager = this.managers[i];
            if (i != mIndex) {
                if (serverManager != null) {
                    if (!this.isWorking(i)) {
                        continue;
                    }
                    list.add(serverManager.getIndex());
                }
            }
        }
        this.switchOthersToStandby(list);
        try {
            ServerMain.getAccountManager().refreshAccounts(null, false);
            ServerMain.getAccountManager().refreshSessions(null, false, false);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Under the switch token, writes a standby status straight into selfStatusArray without going
     * through setRealStatus: 5 for a master in primary mode, 6 for a master otherwise, and 7 for a
     * non-master. It also sets the local Group status to 1 and disables the slot's status holder.
     * If another switch holds the token, nothing happens.
     */
    public void switchOthersToStandby(final List<Integer> mIndex) {
        final long token = this.startSwitchStatus();
        if (token < 0L) {
            return;
        }
        try {
            final RedundancyManager[] mgr = new RedundancyManager[mIndex.size()];
            final int[] newStatus = new int[mgr.length];
            boolean serviceChanged = false;
            for (int i = 0; i < mIndex.size(); ++i) {
                final int mi = mIndex.get(i);
                mgr[i] = this.managers[mi];
                if (mgr[i].getLocalServer().isMaster()) {
                    if (this.isPrimaryMode()) {
                        newStatus[i] = 5;
                    }
                    else {
                        newStatus[i] = 6;
                    }
                }
                else {
                    newStatus[i] = 7;
                }
                final boolean wasWorking = DeviceProfileColumns.isWorking(this.getSelfStatus(mgr[i].getIndex()));
                this.selfStatusArray[mgr[i].getIndex()].selfStatus = newStatus[i];
                mgr[i].getLocalServer().setStatus(1);
                this.getStatusHolder(mgr[i].getIndex()).setEnabled(false);
                // Only a change in working state notifies power-on and the peer managers.
                if (wasWorking != DeviceProfileColumns.isWorking(newStatus[i])) {
                    mgr[i].notifyPowerOn();
                    this.notifyPeerManagers(mgr[i]);
                    serviceChanged = true;
                }
            }
            System.out.println("before updateGroupServerStatus");
            // groupActive is recomputed once, after all listed slots are updated and before their
            // redundancy controls are rebuilt.
            this.updateGroupActive();
            System.out.println("after updateGroupServerStatus");
            for (int i = 0; i < mgr.length; ++i) {
                System.out.println("before RedundancyManager[" + mgr[i].getIndex() + "] createRedundancyControl()");
                mgr[i].createRedundancyControl();
                System.out.println("after RedundancyManager[" + mgr[i].getIndex() + "] createRedundancyControl()");
            }
            this.finishSwitchStatus(token);
        }
        catch (Exception e) {
            System.out.println("Exception tryToSwitchOthersStandby--->updateGroupServerStatus : " + e.getMessage());
            e.printStackTrace();
            if (token > 0L) {
                this.finishSwitchStatus(token);
            }
        }
    }
    
    /**
     * Returns each monitor's queue size, with 0 for empty slots, always as MAX_SERVERS entries.
     */
    public int[] getRealStatusArray() {
        final int[] resultsTempArray = new int[this.managerMonitors.length];
        for (int i = 0; i < this.managerMonitors.length; ++i) {
            resultsTempArray[i] = (this.managerMonitors[i] == null) ? 0 : this.managerMonitors[i].getQueueSize();
        }
        return resultsTempArray;
    }
    
    public boolean hasManager(final int mIndex) {
        return this.managers[mIndex] != null;
    }
    
    /**
     * These per-slot checks are false for slots without a manager, including the self slot.
     */
    public boolean isWorking(final int mIndex) {
        return this.hasManager(mIndex) && DeviceProfileColumns.isWorking(this.selfStatusArray[mIndex].selfStatus);
    }
    
    public boolean isStandbyMode(final int mIndex) {
        return this.hasManager(mIndex) && DeviceProfileColumns.isStandby(this.selfStatusArray[mIndex].selfStatus);
    }
    
    public boolean isWaiting(final int mIndex) {
        return this.hasManager(mIndex) && DeviceProfileColumns.isWaiting(this.selfStatusArray[mIndex].selfStatus);
    }
    
    public boolean isPeerRealActive(final int mIndex) {
        return this.hasManager(mIndex) && DeviceProfileColumns.isRealActive(this.getPeerStatus(mIndex));
    }
    
    public boolean isPeerOffline(final int mIndex) {
        return this.hasManager(mIndex) && DeviceProfileColumns.isOffline(this.getPeerStatus(mIndex));
    }
    
    public boolean isPeerConnected(final int mIndex) {
        return this.hasManager(mIndex) && DeviceProfileColumns.isOnline(this.getPeerStatus(mIndex));
    }
    
    /**
     * Decides whether this server may take over. It returns false when the settings status is 0,
     * when any slot's peer is real active, or when any slot below selfIndex has a connected peer.
     * Example: selfIndex 2 with slot 0 offline and slot 1 connected gives false, so a lower
     * connected slot takes precedence.
     */
    public boolean isFirstPriority() {
        this.logStatus(String.format("%s [No%d] is decided by", "isFirstPriority", this.selfIndex));
        if (this.redundancySettings.getStatus() == 0) {
            return false;
        }
        if (this.findOtherPeerActive(-1) >= 0) {
            if ((ServerGroup.debugFlags & 0x1) > 0) {
                ServerGroup.log.debug("isFirstPriority failed because [No{}] is peer active", this.findOtherPeerActive(-1));
            }
            return false;
        }
        for (int i = 0; i < this.selfIndex; ++i) {
            if (this.isPeerConnected(i)) {
                if ((ServerGroup.debugFlags & 0x1) > 0) {
                    ServerGroup.log.debug("isFirstPriority failed because [No{}] is peer connected", i);
                }
                return false;
            }
        }
        if ((ServerGroup.debugFlags & 0x1) > 0) {
            ServerGroup.log.debug("isFirstPriority succeeded.");
        }
        return true;
    }
    
    /**
     * Logs the peer status of all six slots; slots without an entry show 1.
     */
    public void logStatus(final String cause) {
        if (ServerGroup.debugFlags > 0) {
            ServerGroup.log.debug(">>>>>>>>>> {} [{}, {}, {}, {}, {}, {}].", cause, this.getPeerStatus(0), this.getPeerStatus(1), this.getPeerStatus(2), this.getPeerStatus(3), this.getPeerStatus(4), this.getPeerStatus(5));
        }
    }
    
    private int statusCode(final boolean active) {
        if (active) {
            return 2;
        }
        return 1;
    }
    
    /**
     * Sets the local server status to 2 when the group is active and 1 otherwise, with the event
     * bus in blocking mode. On a change it posts LastStatusEvent with the old status, then a
     * ServerEvent whose code depends on groupActive. ServerMain always receives the current
     * groupActive, and blocking mode is switched back only if it was off before.
     */
    public void setGlobalServerStatus() {
        final int oldStatus = this.localServer.getStatus();
        this.localServer.setStatus(this.statusCode(this.groupActive));
        final int newStatus = this.localServer.getStatus();
        final Boolean enable = ServerMain.getEventBus().isBlockingMode();
        ServerMain.getEventBus().setBlockingMode(Boolean.valueOf(true), "setGlobalServerStatus()");
        if (newStatus != oldStatus) {
            ServerGroup.log.debug("ServerGroup.java : setGlobalServerStatus: post SwitchStatusEvent before (old=" + Group.getStatusString(oldStatus) + ", new=" + Group.getStatusString(newStatus) + ")");
            ServerMain.getEventBus().post(new LastStatusEvent(oldStatus));
            ServerGroup.log.debug("ServerGroup.java : setGlobalServerStatus: post SwitchStatusEvent after (old=" + Group.getStatusString(oldStatus) + ", new=" + Group.getStatusString(newStatus) + ")");
            ServerMain.getSystemSettings().getEngineeringMode();
            ServerMain.getSystemSettings().getCNDirectConnectMode();
            if (this.groupActive) {
                ServerMain.getEventBus().post(new ServerEvent(20544, this.localServer));
            }
            else {
                ServerMain.getEventBus().post(new ServerEvent(20545, this.localServer));
            }
        }
        ServerMain.setGroupActive(this.groupActive);
        if (!enable) {
            ServerMain.getEventBus().setBlockingMode(enable, "setGlobalServerStatus()");
        }
    }
    
    /**
     * A standalone server is always active; otherwise the group is active when any slot is
     * working, or while waitingSwitch is set. Example: after applyModeTransition sets
     * waitingSwitch with no working slot, the group stays active; once a slot works, waitingSwitch
     * clears, and a later loss of all working slots makes it inactive. On a change it updates the
     * global status, stops services when inactive, and queues a StatusRefreshTask when active in
     * secondary mode.
     */
    public void updateGroupActive() {
        boolean active = false;
        if (!this.isStandalone()) {
            for (int i = 0; i < this.serverCount; ++i) {
                if (this.isWorking(i)) {
                    active = true;
                    break;
                }
            }
        }
        else {
            active = true;
        }
        if (active) {
            this.waitingSwitch = false;
        }
        else {
            active = this.waitingSwitch;
        }
        ServerGroup.log.debug("(*)(*)(*)(*) GroupActive status old: {} new : {}", this.groupActive, active);
        if (active != this.groupActive) {
            this.groupActive = active;
            ServerGroup.log.debug("       (*)(*)(*)(*) GroupActive status old: {} new : {}", this.groupActive, active);
            this.setGlobalServerStatus();
            ServerGroup.log.debug("       (*)(*)(*)(*) GroupActive : 1");
            if (!this.groupActive) {
                ServerMain.getServiceController().stopServices();
                ServerGroup.log.debug("       (*)(*)(*)(*) GroupActive : 2");
            }
            else if (this.isSecondaryMode()) {
                this.notifyGroupActive();
                ServerGroup.log.debug("       (*)(*)(*)(*) GroupActive : 3");
            }
        }
    }
    
    private void notifyGroupActive() {
        ServerMain.execute(new StatusRefreshTask(this));
    }
    
    /**
     * Returns the self status of the first slot whose peer is real active, or the requested slot's
     * own status when none is; the requested slot must have an entry.
     */
    public int getRealStatusFor(final int for_mIndex) {
        int resultRealStatus = this.selfStatusArray[for_mIndex].selfStatus;
        for (int i = 0; i < this.serverCount; ++i) {
            if (this.hasManager(i)) {
                if (this.isPeerRealActive(i)) {
                    resultRealStatus = this.selfStatusArray[i].selfStatus;
                    break;
                }
            }
        }
        return resultRealStatus;
    }
    
    /**
     * A later Group with the same host replaces the earlier one.
     */
    public void registerServer(final Group server) {
        if (server.getAddr() != null) {
            this.serversByHost.put(server.getAddr().getHost(), server);
        }
    }
    
    public void registerServerById(final Group server, final String id) {
        if (id != null) {
            this.serversById.put(id, server);
        }
    }
    
    /**
     * Returns whichever map holds more servers, preferring the id map on a tie.
     */
    public Group[] getServers() {
        if (this.serversById.size() >= this.serversByHost.size()) {
            return this.serversById.values().toArray(new Group[0]);
        }
        return this.serversByHost.values().toArray(new Group[0]);
    }
    
    public Group[] getAllServers() {
        return this.serversById.values().toArray(new Group[0]);
    }
    
    public String[] getHostList() {
        return PeerRegistry.activeKeys();
    }
    
    public BaseEvent getLastEvent() {
        synchronized (this.eventHistory) {
            return this.eventHistory.peekLast();
        }
    }
    
    /**
     * Returns events newest first. timeFromNow -1 means no time limit; otherwise events created at
     * or before now minus timeFromNow are skipped and do not count toward max. max -1 means the
     * whole history. Example: max 5 with three matching events returns an array of three.
     */
    public EventRecord[] getEventHistory(final long timeFromNow, int max, final String eventsKey) {
        final Date end = null;
        final Date start = (timeFromNow == -1L) ? end : new Date(System.currentTimeMillis() - timeFromNow);
        synchronized (this.eventHistory) {
            if (max == -1) {
                max = this.eventHistory.size();
            }
            final EventRecord[] array = new EventRecord[max];
            final Iterator it = this.eventHistory.descendingIterator();
            int i = 0;
            while (i < max && it.hasNext()) {
                final BaseEvent event = (BaseEvent) it.next();
                if (start != null && !event.getCreateTime().after(start)) {
                    continue;
                }
                array[i++] = new EventRecord(event);
            }
            if (i < max) {
                return Arrays.copyOf(array, i);
            }
            return array;
        }
    }
    
    /**
     * The oldest event is dropped when the size exceeds MAX_HISTORY, so at most 100 are kept.
     */
    public void addEvent(final BaseEvent event) {
        synchronized (this.eventHistory) {
            this.eventHistory.add(event);
            if (this.eventHistory.size() > MAX_HISTORY) {
                this.eventHistory.remove();
            }
        }
    }
    
    /**
     * Applies settings sent by a peer only in secondary mode, and only when the sender is the
     * primary host or the settings name the same primary id, compared without regard to case.
     * Settings identical to the current ones are ignored. The work runs under redundancyTracer at
     * level 1, and exceptions are printed. The current primary id must be non-null.
     */
    private void handleRedundancyMessage(final String fromIpAddress, final String dataBlock) {
        boolean needRestart = false;
        final BackupSettings2 rs = BackupSettings2.parse(dataBlock);
        if (this.isSecondaryMode()) {
            if (this.getPrimaryHost().equals(fromIpAddress)) {
                needRestart = true;
            }
            if (!needRestart) {
                if (this.redundancySettings.getPrimaryId().equalsIgnoreCase(rs.getPrimaryId())) {
                    needRestart = true;
                }
            }
        }
        if (this.redundancySettings.serialize().equals(rs.serialize())) {
            needRestart = false;
        }
        if (!needRestart) {
            return;
        }
        System.out.println("^_^_^_^_^_^ Received MultiRedundancy Setting from " + fromIpAddress + " Start to process it ");
        boolean entered = false;
        try {
            final String className = Thread.currentThread().getStackTrace()[1].getClassName();
            final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
            this.redundancyTracer.enter(className + "." + methodName, 1);
            entered = true;
            this.handlePeerRedundancy(null, rs);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (entered) {
                this.redundancyTracer.leave(1);
            }
        }
    }
    
    public void onRedundancyMessage(final PacketContext context, final int cmd, final String dataBlock) {
        this.handleRedundancyMessage(context.getConnection().getRemoteAddr(), dataBlock);
    }
    
    public void applyRedundancyMessage(final String fromIpAddress, final BackupSettings2 bs2) {
        this.handleRedundancyMessage(fromIpAddress, bs2.serialize());
    }
    
    /**
     * Only command 20514 is handled; other commands are ignored.
     */
    public void onRedundancyCommand(final PacketContext ctx, final int cmd, final String json) {
        switch (cmd) {
            case 20514: {
                this.handleRedundancyMessage(ctx.getConnection().getRemoteAddr(), json);
                break;
            }
        }
    }
    
    private static void removeServerEntry(final String id) {
        if (id != null) {
            ServerMain.getSecurityConfig().logout(id);
        }
    }
    
    /**
     * Logs the id in as a SERVER session; returns null for an empty id or when the login throws
     * ManagerException.
     */
    private static LoginResult createServerSession(final String id, final String descr, final String info) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        try {
            return ServerMain.getSecurityConfig().login(id, descr, null, "SERVER", info, null);
        }
        catch (ManagerException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public void onHeartbeat() {
    }
    
    /**
     * True when any peer Group is in state 5 to 8; the settings methods refuse to change anything
     * in that case.
     */
    private boolean hasActiveConnection() {
        for (int i = 0; i < this.serverCount; ++i) {
            final RedundancyManager serverManager = this.managers[i];
            if (serverManager == null) {
                continue;
            }
            if (serverManager.getPeerServer() == null) {
                continue;
            }
            switch (serverManager.getPeerServer().getState()) {
                case 5:
                case 6:
                case 7:
                case 8: {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns 100 when the settings are unchanged or have been applied, -100 while a peer
     * connection is active, -200 when the settings reloaded after saving differ from the requested
     * ones, and -1 on an exception. It rebuilds the server list but does not restart the managers.
     */
    public int applyBackupSettings(final BackupSettings2 backupSettings) {
        boolean entered = false;
        try {
            if (this.redundancySettings.serialize().equals(backupSettings.serialize())) {
                return 100;
            }
            if (this.hasActiveConnection()) {
                return -100;
            }
            final String className = Thread.currentThread().getStackTrace()[1].getClassName();
            final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
            this.redundancyTracer.enter(className + "." + methodName, 1);
            entered = true;
            ServerMain.getSystemSettings().saveMultiRedundancySettings(null, backupSettings);
            final BackupSettings2 newRs = ServerMain.getRedundancySettings();
            if (!backupSettings.serialize().equals(newRs.serialize())) {
                return -200;
            }
            this.redundancySettings = newRs;
            this.rebuildServerList();
            return 100;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
        finally {
            if (entered) {
                this.redundancyTracer.leave(1);
            }
        }
    }
    
    /**
     * mIndex is the slot number, so secondary entry mIndex-1 is changed, and mIndex 0 fails on the
     * index and returns -1. Parsing the serialized settings gives a separate object, so the
     * current settings stay in place until the saved version reads back equal. Return codes match
     * applyBackupSettings, and on success a periodic heartbeat is sent.
     */
    public int setSecondaryServerId(final int mIndex, final String serverID) {
        try {
            final BackupSettings2 oldRs = this.redundancySettings;
            final BackupSettings2 rs = BackupSettings2.parse(oldRs.serialize());
            final Device2[] ss = rs.getSecondaryList();
            ss[mIndex - 1].serverID = serverID;
            rs.setSecondaryList(ss);
            final BackupSettings2 oldRsCloned = rs.copy();
            if (oldRs.serialize().equals(oldRsCloned.serialize())) {
                return 100;
            }
            if (this.hasActiveConnection()) {
                return -100;
            }
            ServerMain.getSystemSettings().saveMultiRedundancySettings(null, rs);
            final BackupSettings2 newRs = ServerMain.getRedundancySettings();
            if (!rs.serialize().equals(newRs.serialize())) {
                return -200;
            }
            this.redundancySettings = newRs;
            this.rebuildServerList();
            // A null argument sends localStatus, unless heartbeats are suppressed or broadcasts
            // are suspended.
            this.broadcastHeartbeat(null);
            return 100;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }
    
    /**
     * Applies locally edited settings. It returns SUCCESS when nothing changed, FAIL while a peer
     * connection is active or when the saved settings do not read back equal, and SUCCESS without
     * saving for a secondary that keeps the same primary host. New primary settings are marked
     * with this server's id. Only the result of finishRedundancyChange decides whether a restart
     * is scheduled.
     */
    public ResultCode applyRedundancySettings(final String path, final BackupSettings2 bs, final boolean localModify) {
        final BackupSettings2 oldRs = this.redundancySettings;
        final BackupSettings2 oldRsCloned = oldRs.copy();
        // localModify attaches the peer IP map to the caller's object before the comparison, so
        // the snapshot takes part in it.
        if (localModify) {
            bs.setPeerSnapshot(PeerRegistry.buildIpMap());
        }
        final BackupSettings2 newRsCloned = bs.copy();
        System.out.println("???????????? Modified Redundancy Setting Step 1");
        if (oldRsCloned.serialize().equals(newRsCloned.serialize())) {
            return ResultCode.SUCCESS;
        }
        if (this.hasActiveConnection()) {
            return ResultCode.FAIL;
        }
        final BackupSettings2 rs = bs.copy();
        final int newMode = newRsCloned.getMode();
        if (newMode == 1) {
            newRsCloned.getPrimaryHost();
            this.localServer.getAllIPs();
            rs.setPrimary(true, this.localServer.getId());
        }
        else if (newMode == 2 && oldRsCloned.getMode() == 2 && oldRsCloned.getPrimaryHost().equals(newRsCloned.getPrimaryHost())) {
            return ResultCode.SUCCESS;
        }
        ServerMain.getSystemSettings().saveMultiRedundancySettings(null, rs);
        System.out.println("???????????? Modified Redundancy Setting Step 2");
        final BackupSettings2 newRs = ServerMain.getRedundancySettings();
        if (!rs.serialize().equals(newRs.serialize())) {
            return ResultCode.FAIL;
        }
        if (ServerGroup.debugFlags > 0) {
            ServerGroup.log.debug("old redundancy settings = {}", oldRs.serialize());
            ServerGroup.log.debug("new redundancy settings = {}", newRs.serialize());
        }
        final boolean restartRequired = this.isRestartRequired(oldRsCloned, newRs);
        // While suspended, broadcastRedundancy and broadcastHeartbeat send nothing, including the
        // heartbeat below.
        if (restartRequired) {
            this.suspendUdpRedundancy("local MRS changed");
        }
        System.out.println("???????????? Modified Redundancy Setting Step 3");
        this.applyModeTransition(newRs);
        System.out.println("???????????? Modified Redundancy Setting Step 4");
        // redundancySettings still holds the old settings here, because applyNewSettings runs
        // next; while broadcasts are suspended, this heartbeat is skipped.
        this.broadcastHeartbeat(this.createServerInfo(this.redundancySettings));
        this.applyNewSettings(newRs);
        final ResultCode rc = this.finishRedundancyChange(oldRsCloned);
        // If no restart follows but broadcasts were suspended for one, they are resumed.
        if (rc == ResultCode.WILL_RESTART) {
            ServerMain.scheduleRestart(path, 45000, true);
        }
        else if (restartRequired) {
            this.resumeUdpRedundancy("local MRS changed");
        }
        return rc;
    }
    
    /**
     * Reads the settings from ServerMain, not the cached copy; a null list or any other exception
     * gives false.
     */
    public boolean isServerInSecondaryList(final String targetId) {
        try {
            final Device2[] ss = ServerMain.getRedundancySettings().getSecondaryList();
            for (int i = 0; i < ss.length; ++i) {
                if (ss[i] == null || ss[i].serverID == null) {
                    continue;
                }
                if (ss[i].serverID.equals(targetId)) {
                    return true;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
    
    public boolean isSelfInStates(final ServerSettings status) {
        try {
            final String serverId = this.localServer.getId();
            final String ipList = this.getLocalIpList();
            final ServerState[] ss = status.serverStates;
            if (ss == null || ss.length <= 1) {
                return false;
            }
            for (int i = 1; i < ss.length; ++i) {
                if (ss[i].mDevId == null || ss[i].mDevId.isEmpty()) {
                    if (Arrays.asList(ipList.split(";")).contains(ss[i].mHost)) {
                        return true;
                    }
                    continue;
                }
                else if (serverId.equals(ss[i].mDevId)) {
                    return true;
                }
            }
            return false;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * True when the number of secondaries plus one differs from the number of states, or when any
     * secondary's host or id differs from the state in the same slot; null ids compare as "".
     * Exceptions give false.
     */
    public static boolean hasRedundancyChanged(final BackupSettings2 oldRs, final ServerSettings status) {
        try {
            final Device2[] ss = oldRs.getSecondaryList() == null ? new Device2[0] : oldRs.getSecondaryList();
            final ServerState[] ds = status.serverStates;
            if (ss.length + 1 != ds.length) {
                return true;
            }
            for (int i = 1; i < ds.length; ++i) {
                final Device2 s = ss[i - 1];
                final ServerState d = ds[i];
                if (!s.host.equals(d.mAddress.getHost())) {
                    return true;
                }
                if (!StringUtils.defaultString(s.serverID).equals(StringUtils2.fromBytes(d.serverId))) {
                    return true;
                }
            }
            return false;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Works like applyRedundancySettings, but for settings from a peer: only secondary mode is
     * accepted, and the given object itself is saved. If the group is active, all working slots
     * are first moved to standby, followed by a two-second wait before the mode transition. A
     * needed restart is scheduled with 50000 instead of 45000.
     */
    public ResultCode handlePeerRedundancy(final String path, final BackupSettings2 bs) {
        final BackupSettings2 oldRs = this.redundancySettings;
        final BackupSettings2 oldRsCloned = oldRs.copy();
        final BackupSettings2 newRsCloned = bs.copy();
        if (oldRs.serialize().equals(bs.serialize())) {
            System.out.println("^_^_^_^_^_^ Received MultiRedundancy Setting old is same with new ");
            return ResultCode.SUCCESS;
        }
        final BackupSettings2 rs = bs;
        if (newRsCloned.getMode() != 2) {
            System.out.println("^_^_^_^_^_^ Received MultiRedundancy Setting current not slave ");
            return ResultCode.FAIL;
        }
        ServerMain.getSystemSettings().saveMultiRedundancySettings(null, rs);
        final BackupSettings2 newRs = ServerMain.getRedundancySettings();
        if (!rs.serialize().equals(newRs.serialize())) {
            System.out.println("^_^_^_^_^_^ Received MultiRedundancy Setting modified Memory failed ");
            return ResultCode.FAIL;
        }
        if (ServerGroup.debugFlags > 0) {
            ServerGroup.log.debug("old redundancy settings = {}", oldRs.serialize());
            ServerGroup.log.debug("new redundancy settings = {}", newRs.serialize());
        }
        final boolean restartRequired = this.isRestartRequired(oldRsCloned, newRs);
        if (restartRequired) {
            this.suspendUdpRedundancy("peer slave MRS changed");
        }
        if (this.isGroupActive()) {
            this.switchOthersToStandbyExcept(-1);
            try {
                Thread.sleep(2000L);
            }
            catch (InterruptedException ex) {}
        }
        this.applyModeTransition(newRs);
        this.applyNewSettings(newRs);
        final ResultCode rc = this.finishRedundancyChange(oldRsCloned);
        if (rc == ResultCode.WILL_RESTART) {
            ServerMain.scheduleRestart(path, 50000, true);
        }
        else if (restartRequired) {
            this.resumeUdpRedundancy("peer slave MRS changed");
        }
        return rc;
    }
    
    /**
     * Clears both maps, then registers the local server under its host and its manager id.
     */
    private void loadRedundancySettings() {
        this.redundancySettings = ServerMain.getRedundancySettings();
        if (ServerGroup.debugFlags > 0) {
            ServerGroup.log.debug("load current redundancy settings = {}", this.redundancySettings.serialize());
        }
        this.localServer = ServerMain.getLocalServer();
        this.mode = this.redundancySettings.getMode();
        this.groupId = this.redundancySettings.getId();
        this.serversByHost.clear();
        this.serversById.clear();
        this.registerServer(this.localServer);
        this.registerServerById(this.localServer, ServerMain.getManagerInfo().getManagerId());
    }
    
    /**
     * Builds a SyncPeerInfo from localStatus with fixed mode 0, status 2 and zeroed peer fields.
     * The primary id and address come from localStatus slot 0, or from this server's own device id
     * and a zero address when that slot is missing.
     */
    public SyncPeerInfo buildDeviceInfo() {
        final SyncPeerInfo result = new SyncPeerInfo();
        result.devId = this.localStatus.devId;
        result.devName = this.localStatus.devName;
        result.devType = this.localStatus.devType;
        result.fwVersion = this.localStatus.fwVersion;
        result.hwVersion = this.localStatus.hwVersion;
        result.port = this.localStatus.port;
        result.ipAddr = new byte[4];
        result.mode = 0;
        result.status = 2;
        result.peerIpAddr = new byte[] { 0, 0, 0, 0 };
        result.peerPort = 0;
        result.peerId = new byte[8];
        if (this.localStatus.serverStates.length > 0 && this.localStatus.serverStates[0] != null) {
            final ServerState ds = this.localStatus.serverStates[0];
            result.primaryId = ds.serverId;
            result.primaryIpAddr = ds.serverIpAddr;
        }
        else {
            result.primaryId = this.localStatus.devId;
            result.primaryIpAddr = new byte[4];
        }
        result.groupId = this.localStatus.groupId;
        return result;
    }
    
    public String getLocalHost() {
        return this.localServer.getAddr().getHost();
    }
    
    /**
     * hosts[0] holds the configured primary host in every mode except standalone.
     */
    public String getPrimaryHost() {
        if (this.isStandalone()) {
            return this.getLocalHost();
        }
        return this.hosts[0];
    }
    
    private void scheduleAfterSwitch() {
        DeviceManager.runGroupAction(ServerMain.getDeviceManager().getAllDevices(), new DeviceStatusChecker(this));
    }
    
    /**
     * Must run before applyNewSettings, because it switches on the mode of the current settings. A
     * move from standalone or primary to standalone or primary sets waitingSwitch, so the group
     * stays active through the change. Whenever the old mode is primary or secondary, the managers
     * are reset; standalone to secondary does nothing here. The result is always SUCCESS.
     */
    private ResultCode applyModeTransition(final BackupSettings2 newRs) {
        final ResultCode rc = ResultCode.SUCCESS;
        switch (this.redundancySettings.getMode()) {
            case 0: {
                switch (newRs.getMode()) {
                    case 0: {
                        this.waitingSwitch = true;
                        break;
                    }
                    case 1: {
                        this.waitingSwitch = true;
                        break;
                    }
                    case 2: {
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (newRs.getMode()) {
                    case 0: {
                        this.waitingSwitch = true;
                        this.resetManagers();
                        break;
                    }
                    case 1: {
                        this.waitingSwitch = true;
                        this.resetManagers();
                        break;
                    }
                    case 2: {
                        this.resetManagers();
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (newRs.getMode()) {
                    case 0: {
                        this.resetManagers();
                        break;
                    }
                    case 1: {
                        this.resetManagers();
                        break;
                    }
                    case 2: {
                        this.resetManagers();
                        break;
                    }
                }
                break;
            }
        }
        return rc;
    }
    
    /**
     * Replaces the settings and the fields derived from them, re-registers the local server and
     * rebuilds the server list; in primary mode it also runs the device check. A move into
     * secondary mode, out of it, or from secondary to secondary sets restartState 2 and returns
     * WILL_RESTART, and coming from standalone or primary also sets the startup flag to "0".
     * Primary to standalone or primary, and secondary with an unchanged primary host, pause two
     * seconds.
     */
    private ResultCode applyNewSettings(final BackupSettings2 newRs) {
        ResultCode rc = ResultCode.SUCCESS;
        final BackupSettings2 oldRs = this.redundancySettings;
        this.redundancySettings = newRs;
        this.localServer = ServerMain.getLocalServer();
        this.mode = this.redundancySettings.getMode();
        this.groupId = this.redundancySettings.getId();
        this.serversByHost.clear();
        this.serversById.clear();
        this.registerServer(this.localServer);
        this.registerServerById(this.localServer, ServerMain.getManagerInfo().getManagerId());
        this.rebuildServerList();
        if (this.redundancySettings.getMode() == 1) {
            this.scheduleAfterSwitch();
            System.out.println("???????????? Modified Redundancy Setting Step 5");
        }
        switch (oldRs.getMode()) {
            case 0: {
                switch (newRs.getMode()) {
                    case 2: {
                        this.restartState = 2;
                        ServerMain.setStartupFlag("0");
                        rc = ResultCode.WILL_RESTART;
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (newRs.getMode()) {
                    case 0: {
                        try {
                            Thread.sleep(2000L);
                            break;
                        }
                        catch (InterruptedException ex) {
                            break;
                        }
                    }
                    case 1: {
                        try {
                            Thread.sleep(2000L);
                            break;
                        }
                        catch (InterruptedException ex) {
                            break;
                        }
                    }
                    case 2: {
                        this.restartState = 2;
                        ServerMain.setStartupFlag("0");
                        rc = ResultCode.WILL_RESTART;
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (newRs.getMode()) {
                    case 0: {
                        this.restartState = 2;
                        rc = ResultCode.WILL_RESTART;
                        break;
                    }
                    case 1: {
                        this.restartState = 2;
                        rc = ResultCode.WILL_RESTART;
                        break;
                    }
                    case 2: {
                        this.restartState = 2;
                        rc = ResultCode.WILL_RESTART;
                        if (oldRs.getPrimaryHost().equals(newRs.getPrimaryHost())) {
                            try {
                                Thread.sleep(2000L);
                                break;
                            }
                            catch (InterruptedException ex2) {
                                break;
                            }
                        }
                        rc = ResultCode.WILL_RESTART;
                        break;
                    }
                }
                break;
            }
        }
        return rc;
    }
    
    /**
     * Resets the status flags first. For standalone to primary, primary to primary, and secondary
     * with an unchanged primary host, it starts the managers and then reconciles them with
     * stopAllManagers. A move into or out of secondary mode, or a new primary host, returns
     * WILL_RESTART, matching isRestartRequired; other changes do nothing more. The global status
     * is always recomputed at the end.
     */
    private ResultCode finishRedundancyChange(final BackupSettings2 oldRs) {
        ResultCode rc = ResultCode.SUCCESS;
        final BackupSettings2 newRs = this.redundancySettings;
        this.resetStatusFlags();
        switch (oldRs.getMode()) {
            case 0: {
                switch (newRs.getMode()) {
                    case 1: {
                        this.startManagers();
                        this.stopAllManagers();
                        break;
                    }
                    case 2: {
                        rc = ResultCode.WILL_RESTART;
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (newRs.getMode()) {
                    case 1: {
                        this.startManagers();
                        this.stopAllManagers();
                        break;
                    }
                    case 2: {
                        rc = ResultCode.WILL_RESTART;
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (newRs.getMode()) {
                    case 0: {
                        rc = ResultCode.WILL_RESTART;
                        break;
                    }
                    case 1: {
                        rc = ResultCode.WILL_RESTART;
                        break;
                    }
                    case 2: {
                        if (oldRs.getPrimaryHost().equals(newRs.getPrimaryHost())) {
                            this.startManagers();
                            this.stopAllManagers();
                            break;
                        }
                        rc = ResultCode.WILL_RESTART;
                        break;
                    }
                }
                break;
            }
        }
        this.setGlobalServerStatus();
        return rc;
    }
    
    /**
     * For each secondary, sends a copy of the current settings marked as secondary mode with
     * status 1, carrying the user name, password and id from the same position in newRs, through a
     * RemoteConnector with a ModifiedSettingNotifier. newRs must list at least as many secondaries
     * as the current settings.
     */
    private void pushSecondarySettings(final BackupSettings2 newRs) {
        final Device2[] ss = this.redundancySettings.getSecondaryList();
        for (int i = 0; i < ss.length; ++i) {
            final BackupSettings2 rs = this.redundancySettings.copy();
            rs.setId(this.redundancySettings.getId());
            rs.setMode(2);
            rs.setStatus(1);
            final Device2 s = rs.getSecondaryList()[i];
            final Device2 d = newRs.getSecondaryList()[i];
            s.username = d.username;
            s.password = d.password;
            s.serverID = d.serverID;
            final String host = ss[i].host;
            final HostPortAddress address = new HostPortAddress(host, ServerMain.getPort(host));
            final Group targetServer = new Group(1, "", "", host);
            new RemoteConnector(targetServer, address, new ModifiedSettingNotifier(this, rs)).start();
        }
    }
    
    /**
     * Like pushSecondarySettings but for the single host in the given slot, without copying
     * credentials, and using RedundancySettingNotifier.
     */
    public void notifySecondary(final int index) {
        final BackupSettings2 rs = this.redundancySettings.copy();
        rs.setId(this.redundancySettings.getId());
        rs.setMode(2);
        rs.setStatus(1);
        final String host = this.hosts[index];
        final HostPortAddress address = new HostPortAddress(host, ServerMain.getPort(host));
        final Group targetServer = new Group(1, "", "", host);
        new RemoteConnector(targetServer, address, new RedundancySettingNotifier(this, rs)).start();
    }
    
    /**
     * False for unknown hosts and for this server's own slot. While the group is active, only slot
     * 0 with a connected peer qualifies; while it is inactive, any slot whose peer is real active
     * qualifies.
     */
    public boolean isServerSwitchable(final String targetHost) {
        final RedundancyManager trgMgr = this.getManagerByHost(targetHost);
        if (trgMgr != null) {
            if (trgMgr.getIndex() != this.selfIndex) {
                final int index = trgMgr.getIndex();
                if (this.groupActive) {
                    if (index == 0) {
                        if (this.isPeerConnected(index)) {
                            return true;
                        }
                    }
                }
                else if (this.isPeerRealActive(index)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Same rules as isServerSwitchable, but the slot is found by server id, and each check is
     * printed to the console.
     */
    public boolean isServerConnectable(final String targetId) {
        final RedundancyManager trgMgr = this.getManagerById(targetId);
        if (trgMgr == null) {
            System.out.println("isServerConnectableByID RedundancyManager is NULL");
        }
        if (trgMgr != null) {
            if (trgMgr.getIndex() != this.selfIndex) {
                final int index = trgMgr.getIndex();
                System.out.println("isServerConnectableByID isGroupActive() is " + this.isGroupActive());
                System.out.println("isServerConnectableByID isManagerPeerOnline() is " + this.isPeerConnected(index));
                System.out.println("isServerConnectableByID isManagerPeerRealActive() is " + this.isPeerRealActive(index));
                if (this.groupActive) {
                    if (index == 0) {
                        if (this.isPeerConnected(index)) {
                            return true;
                        }
                    }
                }
                else if (this.isPeerRealActive(index)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Sends the event from sMgr to the host of each other slot that has a manager.
     */
    protected void notifyPeerManagers(final RedundancyManager sMgr) {
        final int mIndex = sMgr.getIndex();
        for (int i = 0; i < this.serverCount; ++i) {
            if (i != mIndex) {
                if (this.managers[i] != null) {
                    sMgr.sendEvent346(this.hosts[i]);
                }
            }
        }
    }
    
    /**
     * A restart is needed when entering secondary mode from standalone or primary, when leaving
     * secondary mode, or when staying secondary with a different primary host; unknown modes never
     * need one.
     */
    private boolean isRestartRequired(final BackupSettings2 oldRs, final BackupSettings2 newRs) {
        switch (oldRs.getMode()) {
            case 0: {
                switch (newRs.getMode()) {
                    case 0: {
                        return false;
                    }
                    case 1: {
                        return false;
                    }
                    case 2: {
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }
            case 1: {
                switch (newRs.getMode()) {
                    case 0: {
                        return false;
                    }
                    case 1: {
                        return false;
                    }
                    case 2: {
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }
            case 2: {
                switch (newRs.getMode()) {
                    case 0: {
                        return true;
                    }
                    case 1: {
                        return true;
                    }
                    case 2: {
                        return !StringUtils.equals(oldRs.getPrimaryHost(), newRs.getPrimaryHost());
                    }
                    default: {
                        return false;
                    }
                }
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * Sets both broadcast flags and restartState 2, and zeroes skipCounter.
     */
    private void suspendUdpRedundancy(final String cause) {
        this.suspended = true;
        this.suppressHeartbeat = true;
        this.restartState = 2;
        this.skipCounter = 0;
        ServerGroup.log.info("Suspend UDP RedundancyInfo until restart: {}", cause);
    }
    
    /**
     * Does nothing unless suspended; afterwards resetStatusFlags sets restartState from the mode.
     */
    private void resumeUdpRedundancy(final String cause) {
        if (!this.suspended) {
            return;
        }
        this.suspended = false;
        this.suppressHeartbeat = false;
        this.resetStatusFlags();
        ServerGroup.log.warn("Resume UDP RedundancyInfo because restart was not required: {}", cause);
    }
    
    /**
     * While suspended, restartState stays 2; otherwise it is 2 for standalone and 1 for a group.
     * skipCounter is zeroed in both cases.
     */
    private void resetStatusFlags() {
        if (this.suspended) {
            this.restartState = 2;
            this.skipCounter = 0;
            return;
        }
        if (this.isStandalone()) {
            this.restartState = 2;
        }
        else {
            this.restartState = 1;
        }
        this.skipCounter = 0;
    }
    
    /**
     * The log message reports the value as seconds.
     */
    public void skipHeartbeat() {
        this.skipCounter = 18;
        ServerGroup.log.debug("skip broadcast server heart beat {} seconds.", 18);
    }
    
    /**
     * Cancels any earlier timer so only one runs, and resets the flags. It then schedules a
     * PendingActionTask on a new "Server_Detect" timer thread, running at once and then with a
     * 1000 ms fixed delay.
     */
    public void setupHeartBeat() {
        ServerGroup.log.info(" -- setupHeartBeat");
        if (this.heartbeatTimer != null) {
            this.heartbeatTimer.cancel();
            this.heartbeatTimer = null;
        }
        this.resetStatusFlags();
        this.heartbeatTimer = new Timer(String.format("Server_Detect"));
        this.heartbeatTimer.schedule(new PendingActionTask(this), 0L, 1000L);
    }
    
    /**
     * Expires stale PeerRegistry entries first, so peers that stopped broadcasting read as
     * missing. For each managed slot it reads the peer status: by id from the standby registry
     * when the slot has an id, otherwise by host from the active registry. An entry from another
     * group, or no entry, gives -1. It then records the first slot whose peer is real active and
     * the first working slot, and chooses between standby, working or waiting.
     */
    final void checkServerStatus() {
        PeerRegistry.expireActive();
        PeerRegistry.expireStandby();
        if (!this.isStandalone()) {
            int activeIndex = -1;
            int workingIndex = -1;
            boolean showLogs = false;
            String msg = "";
            for (int i = 0; i < this.serverCount; ++i) {
                final RedundancyManager serverManager = this.managers[i];
                if (serverManager == null) {
                    continue;
                }
                final Group peerServer = serverManager.getPeerServer();
                if (peerServer != null) {
                    msg = msg + " [NO" + serverManager.getIndex() + "] self:" + serverManager.getLocalServer().getAddr() + " peer:" + peerServer.getAddr();
                }
                else {
                    msg = msg + " [NO" + serverManager.getIndex() + "] self:" + serverManager.getLocalServer().getAddr() + " peer:NULL";
                }
                final int oldPeerStatus = this.selfStatusArray[i].peerStatus;
                int newPeerStatus = -1;
                final StringBuilder addrBuilder = new StringBuilder();
                for (final String key : PeerRegistry.activeKeys()) {
                    addrBuilder.append(key + ";");
                }
                final StringBuilder addrBuilder2 = new StringBuilder();
                for (final String key : PeerRegistry.standbyKeys()) {
                    addrBuilder2.append(key + ";");
                }
                if (this.serverIds[i] != null && this.serverIds[i].length() > 0) {
                    final PeerRegistry pr = PeerRegistry.findStandby(this.serverIds[i]);
                    if (pr != null && pr.settings.groupId.equals(this.getGroupId())) {
                        newPeerStatus = PeerRegistry.getStandbyStatus(this.serverIds[i]);
                    }
                }
                else {
                    final PeerRegistry pr = PeerRegistry.findActive(this.hosts[i]);
                    if (pr != null && pr.settings.groupId.equals(this.getGroupId())) {
                        newPeerStatus = PeerRegistry.getStatusByIp(this.hosts[i]);
                    }
                }
                if (oldPeerStatus == newPeerStatus) {
                    msg = msg + String.format("[%d]%d, ", i, oldPeerStatus);
                }
                else {
                    showLogs = true;
                    boolean passed = true;
                    // An offline peer whose TCP connection is still open, and whose endpoint is
                    // not closed, keeps its old status, so the change is retried on the next pass.
                    // Otherwise the new status is stored, and an offline peer Group is marked off
                    // and closed.
                    final boolean isPeerOffline = peerServer != null && DeviceProfileColumns.isOffline(newPeerStatus);
                    if (isPeerOffline) {
                        final ConnectionHandler peer2 = peerServer.getPeer();
                        if (peer2 != null) {
                            final AbstractAppConnection ac = (AbstractAppConnection)peer2.getAppConnection();
                            if (ac.isEndpointClosed()) {
                                ServerGroup.log.debug("detect server [No{}] endpoint is closed but tcp is still connected", i);
                            }
                            else {
                                msg += String.format("[%d]%d@%d, ", i, oldPeerStatus, newPeerStatus);
                                ServerGroup.log.debug("detect server [No{}] utp is disconnected but tcp is still connected", i);
                                passed = false;
                            }
                        }
                    }
                    if (passed) {
                        msg = msg + String.format("[%d]%d->%d, ", i, oldPeerStatus, newPeerStatus);
                        this.selfStatusArray[i].peerStatus = newPeerStatus;
                        if (isPeerOffline) {
                            peerServer.setStatus(0);
                            peerServer.setPowerOn(false);
                            peerServer.close();
                        }
                    }
                }
                if (activeIndex < 0 && DeviceProfileColumns.isRealActive(this.selfStatusArray[i].peerStatus)) {
                    activeIndex = i;
                }
                if (workingIndex >= 0) {
                    continue;
                }
                if (!DeviceProfileColumns.isWorking(this.selfStatusArray[i].selfStatus)) {
                    continue;
                }
                workingIndex = i;
            }
            if (showLogs) {
                ServerGroup.log.debug("peerStatus = {}", msg);
            }
            // With a working slot and a real-active peer, a server whose slot comes after the
            // active one puts all working slots on standby. With no active peer and skipCounter 0,
            // the other non-working managers are asked to work.
            if (workingIndex >= 0) {
                if (activeIndex >= 0) {
                    if (this.selfIndex > activeIndex) {
                        this.switchOthersToStandbyExcept(-1);
                    }
                }
                else if (this.skipCounter == 0) {
                    this.switchOthersWorkingExcept(workingIndex);
                }
            }
            else if (activeIndex >= 0 || !this.isFirstPriority()) {
                ServerGroup.peerMissCount = 0;
            }
            else {
                // no server is working: take over after several missed checks
                ++ServerGroup.peerMissCount;
                // Example: the 13th consecutive pass raises the count to 13, which is above 12, so
                // the other non-working managers are asked to work and the count restarts; a
                // nonzero skipCounter defers this.
                if (ServerGroup.peerMissCount > 12 && this.skipCounter == 0) {
                    ServerGroup.peerMissCount = 0;
                    this.switchOthersWorkingExcept(-1);
                }
            }
        }
    }
    
    /**
     * Returns the self status of the first slot that is working or whose peer is real active, or 4
     * when there is none; heartbeats send this as realStatus.
     */
    private int computeRealStatus() {
        int resultRealStatus = 4;
        for (int i = 0; i < this.serverCount; ++i) {
            if (this.hasManager(i)) {
                if (DeviceProfileColumns.isWorking(this.selfStatusArray[i].selfStatus)) {
                    resultRealStatus = this.selfStatusArray[i].selfStatus;
                    break;
                }
                if (DeviceProfileColumns.isRealActive(this.getPeerStatus(i))) {
                    resultRealStatus = this.selfStatusArray[i].selfStatus;
                    break;
                }
            }
        }
        return resultRealStatus;
    }
    
    /**
     * Joins the addresses with ";" and strips the leading separator: two addresses give ";a;b" and
     * then "a;b". Addresses come from getAllNetAddrs, or, when that is empty, from the interface
     * map, keeping only entries flagged up and IPv4. Any exception, such as a missing flag, gives
     * "", and then the broadcast methods send nothing.
     */
    public String getLocalIpList() {
        try {
            String ipInfo = "";
            final InetAddress[] addrList = CrossPlatformIpChangeMonitor.getAllNetAddrs();
            if (addrList != null && addrList.length != 0) {
                for (final InetAddress addr : addrList) {
                    ipInfo = ipInfo + ";" + addr.getHostAddress();
                }
            }
            else {
                final HashMap<String, HashMap<String, Object>> netInfo = CrossPlatformIpChangeMonitor.copyLocalNetworkInfo();
                if (netInfo == null || netInfo.size() == 0) {
                    return "";
                }
                final List<String> ipList = new ArrayList<String>();
                final Collection<HashMap<String, Object>> values = netInfo.values();
                for (final HashMap<String, Object> hashMap : values) {
                    final boolean state = (Boolean) hashMap.get("up");
                    final boolean isIpv4 = (Boolean) hashMap.get("v4");
                    if (!state || !isIpv4) {
                        continue;
                    }
                    final String ip = (String) hashMap.get("ip");
                    ipList.add(ip);
                }
                for (final String ip : ipList) {
                    ipInfo = ipInfo + ";" + ip;
                }
            }
            if (ipInfo.length() > 0) {
                ipInfo = ipInfo.substring(1);
            }
            return ipInfo;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }
    
    /**
     * With null it sends localStatus unless heartbeats are suppressed; otherwise it sends the
     * given settings. Either object is filled in place with the current status, real status,
     * database version, ports and IP list, then sent as HandshakeCommand request 348 to the
     * broadcast address through the local network interface. Nothing is sent while suspended or
     * without a local IP address.
     */
    void broadcastHeartbeat(final ServerSettings customSettings) {
        if (this.suspended) {
            if ((ServerGroup.debugFlags & 0x20) > 0) {
                ServerGroup.log.debug("Skip UDP RedundancyInfo heartbeat because restart is pending.");
            }
            return;
        }
        final Group localServer = this.localServer;
        final ServerSettings status = this.localStatus;
        ServerSettings deviceInfo;
        if (customSettings == null) {
            if (this.suppressHeartbeat) {
                return;
            }
            deviceInfo = this.localStatus;
        }
        else {
            deviceInfo = customSettings;
        }
        // Example: after broadcasting group A, a change to B sets prevGroupId to A and is sent. A
        // later return to A is dropped while the last sent id is B and prevGroupId is A, and a
        // move to C sets prevGroupId to B and is sent.
        if (this.lastBroadcastGroupId != null && this.lastBroadcastGroupId.length() > 0 && !this.lastBroadcastGroupId.equalsIgnoreCase(deviceInfo.groupId)) {
            if (this.prevGroupId != null && this.prevGroupId.length() != 0) {
                if (this.prevGroupId.equalsIgnoreCase(deviceInfo.groupId)) {
                    return;
                }
                this.prevGroupId = this.lastBroadcastGroupId;
            }
            else {
                this.prevGroupId = this.lastBroadcastGroupId;
            }
        }
        deviceInfo.serverStatus = (byte)localServer.getStatus();
        deviceInfo.realStatus = (byte)this.computeRealStatus();
        deviceInfo.dbversion = ServerMain.getDbVersion();
        deviceInfo.derbyport = ServerMain.getPortManager().getDerbyPort();
        deviceInfo.secondaryPort = (short)ServerMain.getPortManager().getServerRedundancyPort();
        final String ipList = this.getLocalIpList();
        if (ipList == null) {
            return;
        }
        if (ipList.length() == 0) {
            return;
        }
        deviceInfo.IPList = ipList;
        final Packet packet = new HandshakeCommand().buildRequest(348, deviceInfo);
        if ((ServerGroup.debugFlags & 0x20) > 0) {
            ServerGroup.log.debug("Broadcast server heat beat 255.255.255.255 via NIC:{}", localServer.getAddr());
        }
        try {
            Broadcaster.broadcast(null, packet, InetAddress.getByName(localServer.getAddr().getHost()));
            // Recorded only after the broadcast call returns, so a failed address lookup leaves
            // the last group id unchanged.
            this.lastBroadcastGroupId = deviceInfo.groupId;
        }
        catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Appends a status table to debugInfo.log in the working directory, in US-ASCII, through Guava
     * Files.append. A primary reports slot 1 and a secondary slot 0, and the fields stay -1 when
     * that slot has no manager. Exceptions, such as a manager without a peer Group, are printed
     * and nothing is written.
     */
    private void logDebugInfo() {
        try {
            final int globalStatus = ServerMain.getGlobalSelf().getStatus();
            final int globalRealStatus = ServerMain.getGlobalSelf().getRealStatus();
            final int globalMode = ServerMain.getGlobalSelf().getMode();
            final int globalState = ServerMain.getGlobalSelf().getState();
            final int groupStatus = this.localServer.getStatus();
            final int groupRealStatus = this.localServer.getRealStatus();
            final int groupMode = this.localServer.getMode();
            final int groupState = this.localServer.getState();
            final boolean newGroupActive = this.groupActive;
            int selfStatus = -1;
            int selfRealStatus = -1;
            int selfMode = -1;
            int selfState = -1;
            int peerStatus = -1;
            int peerRealStatus = -1;
            int peerMode = -1;
            int peerState = -1;
            int arraySelfStatus = -1;
            int arrayPeerStatus = -1;
            RedundancyManager sMgr = null;
            DeviceProfileColumns status = null;
            if (this.isPrimaryMode()) {
                sMgr = this.managers[1];
                status = this.selfStatusArray[1];
            }
            if (this.isSecondaryMode()) {
                sMgr = this.managers[0];
                status = this.selfStatusArray[0];
            }
            if (sMgr != null) {
                selfStatus = sMgr.getLocalServer().getStatus();
                selfRealStatus = sMgr.getLocalServer().getRealStatus();
                selfMode = sMgr.getLocalServer().getMode();
                selfState = sMgr.getLocalServer().getState();
                peerStatus = sMgr.getPeerServer().getStatus();
                peerRealStatus = sMgr.getPeerServer().getRealStatus();
                peerMode = sMgr.getPeerServer().getMode();
                peerState = sMgr.getPeerServer().getState();
            }
            if (status != null) {
                arraySelfStatus = status.selfStatus;
                arrayPeerStatus = status.peerStatus;
            }
            final StringBuilder builder = new StringBuilder();
            builder.append(new TimeFormatter(System.currentTimeMillis()).format("yyyy/MM/dd HH:mm:ss:SSS") + "\r\n");
            builder.append("                     | Status | RealStatus | Mode | State      \r\n");
            builder.append("---------------------------------------------------------------\r\n");
            builder.append(String.format("GlobalSelf           |   %d   |      %d    |   %d  |    %d\r\n", globalStatus, globalRealStatus, globalMode, globalState));
            builder.append(String.format("ServerGroupSelf      |   %d   |      %d    |   %d  |    %d\r\n", groupStatus, groupRealStatus, groupMode, groupState));
            builder.append(String.format("ServerManagerSelf    |   %d   |      %d    |   %d  |    %d\r\n", selfStatus, selfRealStatus, selfMode, selfState));
            builder.append(String.format("ServerManagerPeer    |   %d   |      %d    |   %d  |    %d\r\n", peerStatus, peerRealStatus, peerMode, peerState));
            builder.append(String.format("mArrayRealStatusSelf |       |      %d    |      |      \r\n", arraySelfStatus));
            builder.append(String.format("mArrayRealStatusPeer |       |      %d    |      |      \r\n", arrayPeerStatus));
            builder.append("GroupActive : " + newGroupActive + "\r\n");
            builder.append("Switch To StandBy Completed : " + this.isStandby() + "\r\n");
            builder.append("---------------------------------------------------------------\r\n");
            final File file = new File("debugInfo.log");
            Files.append(builder.toString(), file, Charsets.US_ASCII);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes the same table for the given slot in primary or secondary mode, adds the flag and
     * index, and also prints it to standard output; in standalone mode the manager fields stay -1.
     */
    public void logDebugInfoWithIndex(final int index, final boolean flag) {
        try {
            final int globalStatus = ServerMain.getGlobalSelf().getStatus();
            final int globalRealStatus = ServerMain.getGlobalSelf().getRealStatus();
            final int globalMode = ServerMain.getGlobalSelf().getMode();
            final int globalState = ServerMain.getGlobalSelf().getState();
            final int groupStatus = this.localServer.getStatus();
            final int groupRealStatus = this.localServer.getRealStatus();
            final int groupMode = this.localServer.getMode();
            final int groupState = this.localServer.getState();
            final boolean newGroupActive = this.groupActive;
            int selfStatus = -1;
            int selfRealStatus = -1;
            int selfMode = -1;
            int selfState = -1;
            int peerStatus = -1;
            int peerRealStatus = -1;
            int peerMode = -1;
            int peerState = -1;
            int arraySelfStatus = -1;
            int arrayPeerStatus = -1;
            RedundancyManager sMgr = null;
            DeviceProfileColumns status = null;
            if (this.isPrimaryMode()) {
                sMgr = this.managers[index];
                status = this.selfStatusArray[index];
            }
            if (this.isSecondaryMode()) {
                sMgr = this.managers[index];
                status = this.selfStatusArray[index];
            }
            if (sMgr != null) {
                selfStatus = sMgr.getLocalServer().getStatus();
                selfRealStatus = sMgr.getLocalServer().getRealStatus();
                selfMode = sMgr.getLocalServer().getMode();
                selfState = sMgr.getLocalServer().getState();
                peerStatus = sMgr.getPeerServer().getStatus();
                peerRealStatus = sMgr.getPeerServer().getRealStatus();
                peerMode = sMgr.getPeerServer().getMode();
                peerState = sMgr.getPeerServer().getState();
            }
            if (status != null) {
                arraySelfStatus = status.selfStatus;
                arrayPeerStatus = status.peerStatus;
            }
            final StringBuilder builder = new StringBuilder();
            builder.append(new TimeFormatter(System.currentTimeMillis()).format("yyyy/MM/dd HH:mm:ss:SSS") + "\r\n");
            builder.append("                     | Status | RealStatus | Mode | State      \r\n");
            builder.append("---------------------------------------------------------------\r\n");
            builder.append(String.format("GlobalSelf           |   %d   |      %d    |   %d  |    %d\r\n", globalStatus, globalRealStatus, globalMode, globalState));
            builder.append(String.format("ServerGroupSelf      |   %d   |      %d    |   %d  |    %d\r\n", groupStatus, groupRealStatus, groupMode, groupState));
            builder.append(String.format("ServerManagerSelf    |   %d   |      %d    |   %d  |    %d\r\n", selfStatus, selfRealStatus, selfMode, selfState));
            builder.append(String.format("ServerManagerPeer    |   %d   |      %d    |   %d  |    %d\r\n", peerStatus, peerRealStatus, peerMode, peerState));
            builder.append(String.format("mArrayRealStatusSelf |       |      %d    |      |      \r\n", arraySelfStatus));
            builder.append(String.format("mArrayRealStatusPeer |       |      %d    |      |      \r\n", arrayPeerStatus));
            builder.append("GroupActive : " + newGroupActive + "\r\n");
            builder.append("Switch To StandBy Completed : " + this.isStandby() + "\r\n");
            builder.append("Before : " + flag + " Index : " + index + "\r\n");
            builder.append("---------------------------------------------------------------\r\n");
            final File file = new File("debugInfo.log");
            Files.append(builder.toString(), file, Charsets.US_ASCII);
            System.out.println(builder.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the internal array itself, so changes made by callers affect the id lookups.
     */
    public String[] getServerIds() {
        return this.serverIds;
    }
    
    /**
     * Makes the same choice as getSessionSnapshot, but returns connection keys.
     */
    public ConnectionKey[] getSessionsByHost(final String host) {
        if (ServerMain.getGlobalSelf().isWorking()) {
            return ServerMain.getSessionRegistry().listMappings(host);
        }
        if (this.sessionLists[0] != null) {
            return this.sessionLists[0].getMrConnections();
        }
        return new ConnectionKey[0];
    }
    
    static {
        // The logger is assigned before the instance is created, and debugFlags 1 turns on the 0x1
        // status messages and logStatus.
        log = Log.getLogger((Class)ServerGroup.class);
        ServerGroup.debugFlags = 1;
        ServerGroup.instance = new ServerGroup();
        ServerGroup.peerMissCount = 0;
    }
}
