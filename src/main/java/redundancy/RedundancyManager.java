/*
 * Runs one member of a redundant server pair, identified by `index`, inside a shared `ServerGroup`
 * state machine. `initialize` derives the local mode from a `RedundancyStatus`, builds the peer
 * `Group` and binds the per-index helpers; it must run before `doStart`, because every other
 * method reads `config`, `localServer` and `stateMachine`. `doStart` calls `startRedundancy`,
 * which announces this manager, briefly waits for a peer signal and negotiates a numeric status
 * through the state machine. It then installs a connector on the peer and builds a
 * `WorkingModeHandler` or `StandbySyncHandler` to match the local status. Switch requests,
 * configuration changes and peer resets later replace that control object. A lock and condition
 * connect `selectPeer`, which signals, with `awaitSlave`, which waits.
 */
package redundancy;

import app.daemon.BackupSettings2;
import app.daemon.RestoreFlagStore;
import app.db.DbTables;
import app.db.DerbyDatabase;
import app.devicedb.ServiceException;
import app.event.EventManager;
import app.event.ServerEvent;
import app.net.AlarmReporter;
import app.net.AppConnectionAdapter;
import app.net.HostPortAddress;

import com.obterel.KX.manager.main.PortManager;
import com.obterel.KX.manager.main.RedundantDbThread;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.messages.commands.MultiRedundancySettingCommand;

import com.obterel.KX.manager.main.RedundancyHandler;

import connection.ConnectionBean;

import encoding.BeanFactory;
import encoding.CallTracker;
import encoding.StringUtils2;

import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;


import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.component.AggregateLifeCycle;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class RedundancyManager extends AggregateLifeCycle
{
    private static final Logger logger                     = Log.getLogger(RedundancyManager.class);
    /**
     * Used twice: as the lag limit in milliseconds in checkBroadcastTimeout and as the longest
     * time awaitSlave blocks.
     */
    private static final long   broadcastTimeout           = 3000l;
    /**
     * Values for requestStatus; any flag other than FLAG_WORKING or FLAG_STANDBY requests status
     * 0.
     */
    private static final int FLAG_STANDBY      = 1;
    private static final int FLAG_WORKING      = 2;
    private static final int   FLAG_SYNC                   = 4;

    /**
     * Every switching entry point shown here clears this; only setForced can set it to true.
     */
    private boolean             forced                     = false;

    public boolean isForced()
    {
        return forced;
    }

    public void setForced(boolean forced)
    {
        this.forced = forced;
    }

    /**
     * Built in initialize from the server's own manager; its mode and status decide most branches
     * below.
     */
    private Group                localServer;
    /**
     * connection object
     */
    private Group                peerServer;
    /**
     * port is reused by updatePeerAddress when it rebuilds the peer address; it stays 0 until
     * setPort is called.
     */
    private int                   delay;
    private int                   port;
    /**
     * Set only when the mode at initialize is 1 or 2; changeStatus enables it for working statuses
     * and disables it otherwise.
     */
    private RedundantDbThread     standbyHandler;
    private SessionReplicator        modeHandler;
    private RedundancyStatus                 config;
    private EventManager         eventDispatcher;

    /**
     * Shared table that holds all managers' statuses; every read and write here is keyed by index.
     */
    private ServerGroup          stateMachine;

    /**
     * Stays -1 until initialize or setIndex assigns the slot in stateMachine.
     */
    private int index = -1;

    /**
     * awaitSlave waits on this condition and signalSlave signals it; both must hold the lock while
     * doing so.
     */
    final Lock lock = new ReentrantLock();
    final Condition condition = lock.newCondition();

    /**
     * Read once by startRedundancy and then cleared, so only the first start runs the
     * wait-and-negotiate path; restarts through reconfigure take the plain master/standby branch.
     */
    private boolean              redundancyEnabled;

    /**
     * Set during startup when this side becomes working while the peer is standby; consumePending
     * reports it once.
     */
    private boolean pending = false;


    /**
     * Receives matched enter/exit pairs from checkBroadcastTimeout (tag 0) and recordStart (tag
     * 1).
     */
    private CallTracker callTracker = new CallTracker();
    /**
     * Lists frames from outermost to innermost, one "Class.method()line" entry per CRLF-ended
     * line; for main→run→foo the main frame comes first. Any exception gives an empty string.
     */
    public static String stackTraceOf(Thread t) {
        String s = "";
        try {
            StackTraceElement[] elements = t.getStackTrace();

            // Walk upwards from the outermost frame
            for (int i = elements.length-1; i >=0 ; i--) {
                s += elements[i].getClassName() + "." +
                        elements[i].getMethodName() +
                        "()" +
                        elements[i].getLineNumber() + "\r\n";
            }
            return s;
        }
        catch (Exception e) {
            return "";
        }
    }

    public boolean checkBroadcastTimeout() {
        // timeout measurement is disabled
        if(true)return true;

        // From here on, the lag since recordStart's timestamp is compared with broadcastTimeout;
        // at or under 3000 ms the result is true, otherwise an alarm is raised and false is
        // returned.
        boolean in = false;
        long tmLag = 0;
        try
        {
            // Element 0 is normally getStackTrace itself, so element 1 names this method, which
            // becomes the tracker key.
            String className = Thread.currentThread().getStackTrace()[1].getClassName();
            String methodName =  Thread.currentThread().getStackTrace()[1].getMethodName();
            callTracker.enter(className + "." + methodName, 0);
            in = true;

            // lastTimestamp starts at -1, so before any recordStart the lag equals the current
            // epoch time and always exceeds the limit. Example: stamp 10000 and now 14500 give a
            // lag of 4500, and the alarm shows 4 seconds after integer division.
            tmLag = System.currentTimeMillis() - lastTimestamp;
            if (tmLag <= broadcastTimeout) {
                return true;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // exit runs only when enter succeeded, which keeps the tracker's pairs balanced.
            if(in)callTracker.exit(0);
        }
        // Alarm failures are swallowed, so the method still returns false after a timeout.
        try {
            AlarmReporter.getInstance()
                    .reportAlarm("0.0.0.0", "Received broadcast package timeout : " + (tmLag/1000), "busEvent", "555",
                         "StackTrace", "" + stackTraceOf(Thread.currentThread()));
        } catch (Exception e){}
        return false;
    }
    /**
     * Stamps the reference time that checkBroadcastTimeout measures against.
     */
    public void recordStart() {
        boolean in = false;
        try
        {
            String className = Thread.currentThread().getStackTrace()[1].getClassName();
            String methodName =  Thread.currentThread().getStackTrace()[1].getMethodName();
            callTracker.enter(className + "." + methodName, 1);
            in = true;

            lastTimestamp = System.currentTimeMillis();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(in)callTracker.exit(1);
        }
    }
    private void markPending() {
        pending = true;
    }

    /**
     * Read-and-clear: after one markPending, the first call returns true and later calls return
     * false until the flag is set again.
     */
    public boolean consumePending() {
        boolean p = pending;
        if (p) {
            pending = false;
        }
        return p;
    }

    private long lastTimestamp = -1l;

    public int getDelay()
    {
        return delay;
    }

    public int getPort()
    {
        return port;
    }

    public Group getPeerServer()
    {
        return peerServer;
    }

    public Group getLocalServer()
    {
        return localServer;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Initialize
     */
    public void initialize(int index, RedundancyStatus setting, boolean Enabled)
    {
        // These shared objects are fetched first, because resolvePeer and the helper binding below
        // depend on stateMachine.
        eventDispatcher = ServerMain.getMessageBus();
        stateMachine = ServerMain.getServerGroup();

        this.index = index;
        config = setting;
        redundancyEnabled = Enabled;

        localServer = new Group(ServerMain.getSelfManager());

        int mode = config.getMode();

        // mode 0 is standalone
        if ((mode != 0) && localServer.getAddr().getHost().equals(config.getPeerAddr().getHost())) {
            mode = 0;
        }
        localServer.setMode(mode);
        localServer.setAutoSwitchBack(config.isAutoSwitchBack());

        // resolvePeer reads the mode from config, not the local value adjusted above.
        resolvePeer();
        // Modes 1 and 2 share one ConnectionBean, created only once and added as a lifecycle bean
        // so it starts and stops with this manager, and bind this index's status holder and
        // session list. Mode 0 leaves them null.
        if (mode == 1) {
            if (replicationBean == null) {
                replicationBean = new ConnectionBean();
                addBean(replicationBean);
            }
            standbyHandler = stateMachine.getStatusHolder(this.index);
            standbyHandler.init(this.index);
            modeHandler = stateMachine.getSessionReplicator(this.index);
            modeHandler.init(this.index);
        } else if(mode == 2) {
            if (replicationBean == null) {
                replicationBean = new ConnectionBean();
                addBean(replicationBean);
            }
            standbyHandler = stateMachine.getStatusHolder(this.index);
            standbyHandler.init(this.index);
            modeHandler = stateMachine.getSessionReplicator(this.index);
            modeHandler.init(this.index);
        }
    }

    public Formatter getControl() {
        return control;
    }

    /**
     * Like resolvePeer, but the fallback peer uses the caller's id, name and address. The registry
     * is searched by the host of the passed address first, then by config's peer id. The peer gets
     * the opposite mode: local 1 gives peer 2, and local 2 gives peer 1.
     */
    public synchronized void setupPeer(String peerId, String peerName, HostPortAddress peerAddr) {
        int mode = config.getMode();
        String pid = config.getPeerId();
        HostPortAddress paddr = config.getPeerAddr();
        // Only config's address is null-checked here; the peerAddr argument must be non-null
        // whenever this branch runs.
        if((mode != 0) && paddr!=null)
        {
            String h = peerAddr.getHost();
            peerName = peerName;
            Group _peerSetting = PeerRegistry.findActivePeer(h);
            if(_peerSetting==null){
                _peerSetting = PeerRegistry.findStandbyPeer(pid);
            }
            if(mode==1)
            {
                if(_peerSetting !=null){
                    peerServer = new Group(_peerSetting);
                    System.err.println("~V~V~V~V~V~V~V~ new a peer : mRs.getPeerAddr()---> ServerItem.getServer("+h + " or " +pid+")---> new KEServer(peerServer) ");
                    peerServer.setMode(2);
                }
                else{
                    peerServer = new Group(2,peerId,peerName, peerAddr);
                    System.err.println("~V~V~V~V~V~V~V~ new a peer : using peerId("+peerId + "), peerName("+peerName+"), peerAddr("+peerAddr+") ");
                }
            }
            else if(mode==2)
            {
                if(_peerSetting !=null){
                    peerServer = new Group(_peerSetting);
                    System.err.println("~V~V~V~V~V~V~V~ new a peer : mRs.getPeerAddr()---> ServerItem.getServer("+h + " or " +pid+")---> new KEServer(peerServer) ");
                    peerServer.setMode(1);
                }
                else{
                    peerServer = new Group(1,peerId,peerName, peerAddr);
                    System.err.println("~V~V~V~V~V~V~V~ new a peer : using peerId("+peerId + "), peerName("+peerName+"), peerAddr("+peerAddr+") ");
                }
            }
        }
        else
        {
            // Reached when config is standalone or has no peer address.
            peerServer = null;
            System.err.println("~V~V~V~V~V~V~V~ _peer was set to NULL because STANDALONE ");
        }
    }

    /**
     * Synchronized like setupPeer, so the two never replace peerServer at the same time. Both the
     * lookup and the fallback come from config, and the fallback name is empty.
     */
    private synchronized void resolvePeer() {
        int mode = config.getMode();
        String pid = config.getPeerId();
        HostPortAddress paddr = config.getPeerAddr();
        if((mode != 0) && paddr!=null)
        {
            String h = paddr.getHost();
            String peerName = "";
            Group _peerSetting = PeerRegistry.findActivePeer(h);
            if(_peerSetting==null){
                _peerSetting = PeerRegistry.findStandbyPeer(pid);
            }
            if(mode==1)
            {
                if(_peerSetting !=null){
                    peerServer = new Group(_peerSetting);
                    System.err.println("~V~V~V~V~V~V~V~ new a peer : mRs.getPeerAddr()---> ServerItem.getServer("+h + " or " +pid+")---> new KEServer(peerServer) ");
                    peerServer.setMode(2);
                }
                else{
                    peerServer = new Group(2,pid,peerName,paddr);
                    System.err.println("~V~V~V~V~V~V~V~ new a peer : using peerId("+pid + "), peerName("+peerName+"), peerAddr("+paddr+") ");
                }
            }
            else if(mode==2)
            {
                if(_peerSetting !=null){
                    peerServer = new Group(_peerSetting);
                    System.err.println("~V~V~V~V~V~V~V~ new a peer : mRs.getPeerAddr()---> ServerItem.getServer("+h + " or " +pid+")---> new KEServer(peerServer) ");
                    peerServer.setMode(1);
                }
                else{
                    peerServer = new Group(1,pid,peerName,paddr);
                    System.err.println("~V~V~V~V~V~V~V~ new a peer : using peerId("+pid + "), peerName("+peerName+"), peerAddr("+paddr+") ");
                }
            }
            else
            {
                // Any non-zero mode other than 1 or 2 leaves no peer.
                peerServer = null;
                System.err.println("~V~V~V~V~V~V~V~ _peer was set to NULL. In theory, this is impossible to happen");
            }
        }
        else
        {
            peerServer = null;
            System.err.println("~V~V~V~V~V~V~V~ _peer was set to NULL because STANDALONE ");
        }
    }

    /**
     * Re-derives mode and peer after config has been replaced, then either drops to standalone or
     * reruns startup.
     */
    private void reconfigure()
    {
        int mode = config.getMode();
        // 运行期间，如果检测到主备服务器的Address设置成了相同的值，就把 mode 姑且设置为 “单机”
        // 避免把自己当成自己的主机或备机来使用。
        if ((mode != 0) && localServer.getAddr().getHost().equals(config.getPeerAddr().getHost())) {
            mode = 0;
        }
        localServer.setMode(mode);
        localServer.setAutoSwitchBack(config.isAutoSwitchBack());
        resolvePeer();
        // Cleared so the next createRedundancyControl builds a fresh handler without calling
        // stopControl on the old one.
        control = null;

        if(mode==0)
        {
            // Standalone changes only the local Group and the standby handler; the state machine
            // is not asked.
            changeStatus(0);
        }
        else
        {
            // Status 0 goes through the state machine first, then the full start sequence runs.
            requestStatus(0);
            startRedundancy();
        }
    }

    /**
     * Maps a flag to a numeric status and applies it through the state machine, returning whether
     * that last apply was accepted. Example: FLAG_WORKING, not working, nobody else working or
     * active, not primary mode: status 12 is tried first; if it is accepted, a master applies 14,
     * and if not, a master applies 10.
     */
    public boolean requestStatus(int flags) {
        int stat;
        int mgrStatus = stateMachine.getSelfStatus(index);
        if(flags ==FLAG_WORKING)
        {
            // Already working returns true without writing any status.
            if(DeviceProfileColumns.isWorking(mgrStatus)) //Already working
            {
                return true;
            }
            // When another manager is already working, the codes chosen are the same ones the
            // ready case below produces.
            if(stateMachine.findOtherWorking(index)>=0)
            {
                // another already working
                if(localServer.isMaster())
                {
                    if(stateMachine.isPrimaryMode()){
                        stat = 13;
                    }
                    else{
                        stat = 14;
                    }

                }
                else
                {
                    stat = 15;
                }
            }
            else if(stateMachine.isPrimaryMode()&&stateMachine.isGroupActive()){ //no other working
                // Primary mode with an active group goes straight to 13, whether or not this side
                // is master.
                stat = 13;
            }
            else{
                if(stateMachine.findOtherPeerActive(index)>=0) { //no other working, but local peer or assist working
                    if(localServer.isMaster())
                        stat = stateMachine.isPrimaryMode()?9:10;
                    else
                        stat = 11;
                }
                else{ //no other working, no local peer and no assist working
                    // Status 12 is a probe; whether it is accepted decides between the working
                    // codes (13/14/15) and the waiting codes (9/10/11), so this path may apply two
                    // statuses.
                    boolean ready = applyStatus(12);
                    if(ready)
                    {
                        if(localServer.isMaster())
                            stat = stateMachine.isPrimaryMode()?13:14;
                        else
                            stat = 15;
                    }
                    else
                    {
                        if(localServer.isMaster())
                            stat = stateMachine.isPrimaryMode()?9:10;
                        else
                            stat = 11;
                    }
                }
            }
        }
        else if(flags ==FLAG_STANDBY)
        {
            // Standby codes: a master gets 5 in primary mode or 6 otherwise, and a non-master gets
            // 7.
            if(localServer.isMaster())
            {
                stat = (stateMachine.isPrimaryMode())?5:6;
            }
            else
                stat = 7;
        }
        else
        {
            // FLAG_SYNC, 0 and any unknown flag all request status 0.
            stat = 0;
        }
        return applyStatus(stat);
    }

    /**
     * Same working codes as requestStatus, but it skips the checks for other working or active
     * managers; type is always FLAG_WORKING, and mgrStatus is reused to hold the target.
     */
    public boolean forceWorking()
    {
        setForced(false);
        int type = FLAG_WORKING;
        int mgrStatus = stateMachine.getSelfStatus(index);
        System.err.println("<M><M><M> forceToChangeServerWorking mIndex : " + index + "  before selfStatus : " + mgrStatus);
        if(type ==FLAG_WORKING)
        {
            if(DeviceProfileColumns.isWorking(mgrStatus)) { //Already working
                return true;
            }
            if(localServer.isMaster()){
                if(stateMachine.isPrimaryMode()){
                    mgrStatus = 13;
                }
                else{
                    mgrStatus = 14;
                }
            }
            else{
                mgrStatus = 15;
            }

        }
        System.err.println("<M><M><M> forceToChangeServerWorking mIndex : " + index + "  after selfStatus : " + mgrStatus);
        return applyStatus(mgrStatus);
    }

    private boolean applyStatus(int newState)
    {
        // All status requests in this class pass through here except applyManagerStatus, which
        // writes the real status instead.
        return stateMachine.changeManagerSelfStatus(this, newState);
    }

    // control objects
    Formatter control;

    /**
     * Changes only the local Group and the standby handler. New status 1, or a standalone local
     * server, disables the handler. Anything else enables it, and entering 2 from a different
     * status first touches the thread, restarting its working age and counter: old 1 to new 2
     * touches and enables, while 2 to 2 only enables.
     */
    public void changeStatus(int newstat)
    {
        int oldstat = localServer.getStatus();
        logger.debug(">>>>>>>>>Manager[No{}] status old={} is set to new={}",this.index, Group.getStatusString(oldstat), Group.getStatusString(newstat));
        localServer.setStatus(newstat);

        if (standbyHandler != null) {
            if (newstat == 1 || localServer.isStandalone()) {
                System.out.println("<N><N><N> _self be changed to STANDBY ");
                standbyHandler.setEnabled(false);
            } else {
                System.out.println("<N><N><N> _self be changed to WORKING ");
                if ((newstat == 2) && (oldstat != 2)) {
                    standbyHandler.touch();
                }
                standbyHandler.setEnabled(true);
            }
        }
    }

    @Override
    protected void doStart() throws Exception
    {
        // Logs the peer address when a peer exists.
        Group peer = getPeerServer();
        if(peer !=null)
        {
            logger.debug(">>>>>>>>>Manager[No:{},slefIP={}, peerIP={}] do start.",this.index, getLocalServer().getAddr(),peer.getAddr());
        }
        else{
            logger.debug(">>>>>>>>>Manager[No:{},slefIP={}, peerIP=NULL] do start.",this.index, getLocalServer().getAddr());
        }
        // AggregateLifeCycle starts added beans such as replicationBean here, before
        // startRedundancy hands that bean to MasterConnector.
        super.doStart();
        startRedundancy();
    }

    public HostPortAddress getPeerAddr()
    {
        return this.config.getPeerAddr();
    }


    private int getSelfStatus()
    {
        return stateMachine.getSelfStatus(index);
    }

    /**
     * Writes the real status through setRealStatus, a separate channel from
     * changeManagerSelfStatus.
     */
    public boolean applyManagerStatus(int state){
        return  stateMachine.setRealStatus(this.index,state);
    }
    /**
     * load Setting from DataTable
     */
    private String loadSetting(String itemName){
        // Single quotes are doubled for the SQL literal: O'Neil becomes O''Neil. A null name turns
        // into the text null between the quotes.
        String safeName = itemName == null ? null : itemName.replace("'", "''");
        String whereStr = "WHERE itemName = '"+safeName+"'";
        String result = null;
        try {
            DerbyDatabase db = DerbyDatabase.getInstanceHolder();
            // The value is read from the third column of the first matching row. No row, or a
            // ServiceException, gives null.
            Object[] values = db.selectRow(DbTables.SETTINGS_TABLE, whereStr);
            DerbyDatabase.setInstance(db);
            if (values == null){
                return null;
            }
            result = (String)values[2];
        }catch (ServiceException ex){
            ex.printStackTrace();
        }
        return result;
    }

    private void clearRestoreFlag(){
        try {
            // Deletes one fixed settings row; errors are only printed.
            DerbyDatabase.getInstanceHolder().executeStatement(" DELETE FROM KETABLESETTINGBASIC where ITEMNAME = 'RESTOREPRIMARYFLAG3' ");
        }catch (ServiceException ex){
            ex.printStackTrace();
        }
    }

    /**
     * The main start sequence: a standalone server stops early, otherwise statuses are negotiated,
     * the peer is announced, connected and given a control object.
     */
    private void startRedundancy() {
        onInit();
        // Standalone disables redundancy, refreshes the group's active flag and opens no peer
        // connection.
        if (localServer.isStandalone()) {
            redundancyEnabled = false;
            this.stateMachine.updateGroupActive();
            return;
        }

        // ################################ For master ################################

        boolean restoreTriggered = false;
        // A master with a stored restore flag that is under 300000 ms old and mentions the peer
        // host sets the trigger, which forces the working path regardless of priority.
        if (localServer.isMaster())
        {
            String oldjsonStr =	RestoreFlagStore.read();
            if(oldjsonStr!=null && oldjsonStr.length()>0)
            {
                boolean oldflagTimeOut = false;
                int indext = oldjsonStr.indexOf(",\"secondarylist\":[");
                if(oldjsonStr.indexOf("{\"restoreexecutetime\":")>-1&&indext>0) {
                    // Offset 22 is the length of the {"restoreexecutetime": prefix, so the object
                    // is assumed to start with that key. Example:
                    // {"restoreexecutetime":1000,"secondarylist":[...]} yields "1000", which is
                    // compared with the current time in milliseconds.
                    long restoreexecutetime = Long.parseLong(oldjsonStr.substring(22,indext));
                    if (System.currentTimeMillis() - restoreexecutetime > 300000) {
                        oldflagTimeOut = true;
                        RestoreFlagStore.clear();
                    }
                }
                // Looks for the peer host as one quoted entry of the flag's secondarylist.
                boolean bplancontainspeer = oldjsonStr.indexOf("\"" + config.getPeerAddr().getHost() + "\"")>=0;
                if(bplancontainspeer&&!oldflagTimeOut) {
                    restoreTriggered = true;
                }
            }
        }

        // The real status is set to 2 before the peer is announced.
        applyManagerStatus(2);
        try {
            // The alarm records the peer's previous state, and failures are ignored. peerServer is
            // dereferenced here and below, so a non-standalone start needs a resolved peer.
            AlarmReporter.getInstance()
                    .reportAlarm(localServer.getAddr().getHost(), "manager[" + index + "]", "triggerEvent", "startRedundancy",
                            "oldState", String.format("%d", peerServer.getState()),
                            "newState", String.format("%d", 0), "peerAddr", peerServer.getAddr().getHost());
        } catch (Exception ex) {
        }
        // The peer state is reset to 0 before announcePeer sends event 338.
        peerServer.setState(0);
        announcePeer();

        if (redundancyEnabled) {
            // Blocks up to 3000 ms for selectPeer's signal, then continues either way.
            awaitSlave();
            if (this.stateMachine.isFirstPriority()||restoreTriggered) {
                // Negotiation starts with real status 3. It runs when the peer is offline
                // or the restore trigger is set; otherwise standby codes are applied below.
                if (this.stateMachine.isPeerOffline(index)||restoreTriggered) {
                    applyManagerStatus(3);

                    while (true) {
                        // Another active peer ends the loop with a waiting code, unless the
                        // restore trigger overrides it.
                        int id = this.stateMachine.findOtherPeerActive(index);
                        if (id >= 0&&!restoreTriggered) {
                            if (this.stateMachine.isPrimaryMode()) {
                                applyStatus(9);
                            } else {
                                applyStatus(localServer.isMaster()? 10 : 11);
                            }
                            break;
                        }
                        // Polls once per second, with no upper bound, while any other manager is
                        // waiting.
                        while (true) {
                            int other = this.stateMachine.findOtherWaiting(index);
                            if (other >= 0) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                }
                            } else{
                                break;
                            }
                        }
                        // Still first priority, or triggered: try real status 12. Success applies
                        // a working code and ends the loop; failure sleeps a second and retries.
                        // Losing priority falls back to standby.
                        if(this.stateMachine.isFirstPriority()||restoreTriggered) {
                            this.stateMachine.logStatus(String.format("%s [No%d] set REAL_ACTIVE_PREPARE because", "startRedundancy", index));
                            boolean ready = applyManagerStatus(12);
                            if(ready)
                            {
                                if (peerServer != null && (peerServer.isStandby())) {
                                    markPending();
                                }

                                // Primary mode gives 13; otherwise a master gets 14 and anyone
                                // else 15.
                                applyStatus(this.stateMachine.isPrimaryMode() ? 13 : localServer.isMaster() ? 14 : 15);
                                break;
                            }
                        }
                        else{
                            requestStatus(FLAG_STANDBY);
                            break;
                        }
                        // retry until the real status can be prepared
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                    }
                } else {
                    // Primary mode gives 5 and a master 6, unless the trigger is set, in which
                    // case both give 7; any other case gives 7.
                    applyStatus(this.stateMachine.isPrimaryMode() && !restoreTriggered ? 5
                            : localServer.isMaster() && !restoreTriggered ? 6 : 7);
                }
            } else {
                requestStatus(FLAG_STANDBY);
            }

        } else if (localServer.isMaster()) {
            // Later starts skip negotiation: a master requests working and anyone else requests
            // standby.
            requestStatus(FLAG_WORKING);
        } else {
            requestStatus(FLAG_STANDBY);
        }

        RedundancyHandler connector = null;

        // Index 0 connects through MasterConnector with the shared replicationBean; every other
        // index uses CustomLoginService.
        if(index!=0){
            connector = new CustomLoginService(peerServer);
        }else{
            connector = new MasterConnector(replicationBean, peerServer);
        }


        // Cleared so later calls from reconfigure skip the slave wait and the priority loop.
        redundancyEnabled =false;
        this.stateMachine.updateGroupActive();
        if (peerServer != null) {
            // The connector must be installed before startConnection; createRedundancyControl then
            // attaches a control that matches the status chosen above.
            peerServer.setCommControl(connector);
            peerServer.startConnection();

            createRedundancyControl();
        }
    }

    @Override
    protected void doStop() throws Exception
    {
        logger.debug(">>>>>>>>>Manager[No{}] do stop..........", this.index);
        // Child beans stop first, then the peer connection.
        super.doStop();
        if (peerServer != null) {
            peerServer.stopConnection();
        }
    }


    private void awaitSlave() {
        lock.lock();
        try {
            // A Condition keeps no memory of signals, so a signalSlave before this await does not
            // shorten the wait. Timeouts and interrupts both let startup continue.
            if (!condition.await(broadcastTimeout, TimeUnit.MILLISECONDS)) {
                // Timed out
                logger.debug("Manager[No{}] No slave detected. Continue...",this.index);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }


    private void signalSlave(Group slaveServer) {
        lock.lock();
        try {
            // Wakes one waiter in awaitSlave.
            condition.signal();
        } finally {
            lock.unlock();
        }
    }
    /**
     * Constructs a new RedundancyControl.
     */
    public void createRedundancyControl()
    {
        // RedundancyControl
        if ((peerServer != null))
        {
            logger.debug("[No{}] RedundancyControl because peer is not null.", this.index);
            // Control codes 0x500f and 0x500e are sent to the peer before and after the handler is
            // replaced.
            peerServer.fireEvent(0x500f);
            // control exists. first attached then started

            logger.debug("[No{}] RedundancyControl : " + control, this.index);
            if (control != null)
            {
                logger.debug("Manager[No{}] stop old RedundancyControl obj={}",this.index, StringUtils2.identityString(control));
                // The previous handler is stopped before a new one replaces it.
                control.stopControl();
            }
            // The handler type follows the local Group's working flag at this moment.
            control = localServer.isWorking()?new WorkingModeHandler(this) : new StandbySyncHandler(this);
            logger.debug("Manager[No{}] created a {} obj={}",this.index
                    , (control instanceof WorkingModeHandler?"RedundancyWorkingControl":"RedundancyStandbyControl")
                    , StringUtils2.identityString(control));

            peerServer.attachControl(peerServer, control);
            logger.debug("AAAA --- Manager[No{}] _control={} it's _commControl={}",this.index, StringUtils2.identityString(control), StringUtils2.identityString(control.commControl));
            control.startControl();
            peerServer.fireEvent(0x500e);
        }else {
            logger.debug("[No{}] Cannot create RedundancyControl because peer is null.",this.index);
        }
    }

    /**
     * Clears the peer link and returns to status 0. standbyHandler must be set, meaning the mode
     * was 1 or 2 at initialize, and modeHandler too when this side is standby.
     */
    public void resetPeer() {
        if (localServer.isStandby()) {
            // Clear all caches
            modeHandler.clearCaches();
        }

        standbyHandler.setEnabled(false);
        if (peerServer != null)
        {
            peerServer.stopConnection();
        }
        if(replicationBean!=null) {
            replicationBean.release();
        }
        peerServer = null;
        System.err.println("~V~V~V~V~V~V~V~ _peer was set to NULL ");
        control = null;
        changeStatus(0);
    }

    // bit 1: mode changed, bit 2: peer changed, bit 4: dismissed
    private static int compareConfig(RedundancyStatus src, RedundancyStatus dst)
    {
        // Examples: mode 1 to standalone gives 1|4 = 5; mode 1 to 2 with the same peer gives 1;
        // standalone to mode 1 gives 1, because a standalone source skips the address check; same
        // mode 1 with a new peer gives 2|4 = 6; standalone to standalone gives 0.
        int ret = 0;
        if (src.getMode() != dst.getMode()) {
            ret |= 1;

            if (dst.isStandalone()) {
                ret |= 4;
            } else if (!src.isStandalone() && !HostPortAddress.equalAddresses(src.getPeerAddr(), dst.getPeerAddr())) {
                ret |= 2 | 4;
            }
        } else {
            if ((dst.getMode() != 0) && !HostPortAddress.equalAddresses(src.getPeerAddr(), dst.getPeerAddr())) {
                ret |= 2 | 4;
            }
        }

        return ret;
    }

    private ConnectionBean            replicationBean;

    private void onConfigChanged(RedundancyStatus newSetting) {
        // Compares against the current config.
        applyConfig(config, newSetting);
    }

    private void applyConfig(RedundancyStatus setting, RedundancyStatus newSetting)
    {
        int cmpr = compareConfig(setting, newSetting);
        // Nothing happens when compareConfig finds no difference.
        if (cmpr != 0)
        {
            boolean triggerNotifySlave = true;
            int delay;
            if(newSetting.isMaster()) {
                delay = 500;
            }
            else if(newSetting.isSlave()){
                delay = 1000;
            }
            // A move into standalone first clears standby caches and disables the standby handler.
            if (((cmpr & 1) != 0) && newSetting.isStandalone()) {
                if (localServer.isStandby()) {
                    // Clear all caches
                    modeHandler.clearCaches();
                }

                standbyHandler.setEnabled(false);
            }

            if (peerServer != null) {
                peerServer.stopConnection();
            }

            // Stop connector
            if (replicationBean != null) {
                replicationBean.release();
            }

            // config must be replaced before reconfigure, which reads both mode and peer address
            // from it.
            config = newSetting;
            reconfigure();
        }
    }

    private void updateSwitchTime(long tmstamp) {
        if (standbyHandler != null) {
            // Passes the switch timestamp to the standby handler when one is bound.
            standbyHandler.setGlobalTmStamp(tmstamp);
        }
    }
    public Group selectPeer(ServerSettings settings, AppConnectionAdapter viewer, String address)
    {
        // A request from this server's own host gets null. Otherwise peerServer, which must exist,
        // takes the settings, wakes awaitSlave and stores the viewer.
        if (localServer.getAddr().getHost().equals(address)) {
            return null;
        }
        settings.applyTo(peerServer);

        signalSlave(peerServer);
        if (viewer != null)
        {
            peerServer.setAppConnection(viewer);
        }

        return peerServer;
    }
    public void sendEvent340(String address) {
        // Each sendEvent method broadcasts its fixed code for this manager to the given host
        // through the state machine.
        this.stateMachine.broadcastRedundancy(this,address, 340);
    }


    /**
     * Empty hook that startRedundancy calls before anything else.
     */
    public void onInit() {}

    public void sendEvent338(String address) {
        this.stateMachine.broadcastRedundancy(this,address, 338);
    }
    public void sendEvent346(String address) {
        this.stateMachine.broadcastRedundancy(this,address, 346);
    }

    /**
     * This manager started or stopped working: its peer hears the new status at once instead of
     * at the next heartbeat.
     */
    public void notifyPowerOn() {
        HostPortAddress addr = config.getPeerAddr();
        if (addr != null && addr.getHost() != null) {
            sendEvent346(addr.getHost());
        }
    }

    public void sendEvent348(String address) {
        this.stateMachine.broadcastRedundancy(this,address, 348);
    }
    /**
     * Performs an ANNOUNCEMENT to remote master/slave. Invoked when starts redundancy
     * connection.
     */
    public void announcePeer()
    {
        // Sends event 338 to config's peer host; checkBroadcastTimeout gates the send.
        HostPortAddress addr = config.getPeerAddr();
        if (addr != null && addr.getHost()!=null) {
            if (checkBroadcastTimeout())
                sendEvent338(addr.getHost());
        }
    }

    /**
     * Switches to working if this manager has first priority
     * @return only if it has first priority
     */
    public boolean trySwitchToWorking()
    {
        setForced(false);
        // Returns true as soon as the switch is dispatched; the status change itself happens later
        // on the thread pool.
        if (stateMachine.isFirstPriority())
        {
            switchToWorking(null);
            return true;
        }

        return false;
    }


    /**
     * Entry: Switches to working mode
     */
    public void switchToWorking(String tmId)
    {
        setForced(false);
        this.stateMachine.logStatus(String.format("%s [No%d] in condition of", "switchToWorkingMode", index));
        // No switch is dispatched when the state machine already reports working.
        if (isWorking())
        {
            logger.debug("[No{}] Trying to switch to WORKING mode while it is already in WORKING mode",this.index);
            return;
        }
        //判断是否为主动切换
        boolean isForcing = tmId != null;
        // A non-null tmId marks a forced switch; it must parse as a long, or a
        // NumberFormatException is thrown before any task is dispatched.
        if(isForcing){
           updateSwitchTime(Long.parseLong(tmId));
        }
        // run on another thread
       ServerMain.getThreadPool().dispatch(new DeferredSetupTask(this, isForcing));

    }

    // Use the thread pool
    void switchToWorkingMode(boolean isForcing){
        setForced(false);
        logger.debug("ServerManager mode Switch: [No{}] Switch to WORKING mode---1. isForcing:{} ",this.index, isForcing);
        boolean applied;
        // A forced switch uses forceWorking, which skips the checks for other working managers.
        applied = isForcing?forceWorking():requestStatus(FLAG_WORKING);
        logger.debug("ServerManager mode Switch: [No{}] Switch to WORKING mode---2. isForcing:{}, result={}",this.index, isForcing, applied);
        // The control object is rebuilt only when the status was accepted; its exceptions are
        // printed and not passed on.
        if (applied)
        {
            try
            {
                createRedundancyControl();
                logger.debug("ServerManager mode Switch: [No{}] Switch to WORKING mode---3. isForcing:{}, result={}",this.index, isForcing);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else
        {
            logger.debug("Failed to switch to WORKING mode");
        }
    }

    public ResultCode switchOverManually(String address, int interval) {
        // Manual switching is refused when auto switch-back is on. Only a master that is currently
        // standby may continue.
        if(localServer.isAutoSwitchBack()) return ResultCode.OPERATION_NOT_ALLOWED;
        if (localServer.isMaster() && localServer.isStandby()) {
            // 只有备用主机可以进行切换操作
            ServerEvent event = new ServerEvent(0x5020, localServer);
            eventDispatcher.enqueueForSession(event, address);
            //启动定时切换，当为0时，直接切回来；当不为0时，开始准备切换
            if (interval == 0) {
                // Interval 0 calls switchNow at once, which needs control to exist. Any other
                // value schedules DelayedRestartTask after that many milliseconds on a new timer
                // thread.
                control.prepareSwitchOver();
            } else {
                Timer timer = new Timer("Manual_Switch_Timer");
                timer.schedule(new DelayedRestartTask(this, timer), interval);

            }
            logger.debug("Get ready for switch over manually.");
            return ResultCode.SUCCESS;
        }
        // Any other role or status gets WRONG_MANAGER_STATUS.
        return ResultCode.WRONG_MANAGER_STATUS;
    }


    /**
     * Change to standby mode
     */
    public void switchToStandby()
    {
        setForced(false);
        // Skipped only when the local Group is standby and the state machine does not report
        // working.
        if (localServer.isStandby() && !isWorking())
        {
            logger.debug("[No{}] Trying to switch to STANDBY mode while it is already in STANDBY mode",this.index);
            return;
        }
        ServerMain.getThreadPool().dispatch(new ServerInitTask(this));
    }

    // Switch to standby mode
    public void forceStandby() {
        setForced(false);
        logger.debug("ServerManager mode Switch: [No{}] Switch to STANDBY mode",this.index);
        // Runs on the caller's thread, unlike switchToStandby.
        requestStatus(FLAG_STANDBY);
        createRedundancyControl();
    }

    public void scheduleStandbyVerify(int delay){
        logger.debug("Manager[No{}] Verify status in STANDBY mode",this.index);
        // One-shot timer that fires after delay milliseconds; the task receives the timer as well.
        Timer initTimer = new Timer("Standby_Verify_Timer");
        initTimer.schedule(new CancelTimerTask(this,initTimer), delay);
    }

    public boolean isPeerConnected()
    {
        // True only for a non-standalone manager whose peer exists and reports state 7.
        return  !localServer.isStandalone()&&peerServer!=null&&peerServer.getState() == 7;
    }

    public boolean checkPeerRedundancy(Group peer)
    {
        boolean ret;
        // Status 0 always counts as no match.
        if (localServer.getStatus() == 0) {
            ret = false;
        } else {
            ret = matchesPeer(peer);
        }
        return ret;
    }

    public boolean matchesPeer(Group peer) {
        boolean matches = false;
        String SELF_ATT =  "";
        String ATT_remote =  "";
        String Remote_IP =  "";
        String Peer_IP =  "";
        String SELF_IP =  "";
        String Remote_ID =  "";
        String Peer_ID =  "";
        // Values are collected first so the dump in finally can show them even after an early
        // return.
        try {
            SELF_ATT 		= localServer.getMode() + "";
            ATT_remote 		= peer.getMode() + "";
            Remote_IP 	= peer.getAddr().getHost();
            Peer_IP 	= peerServer.getAddr().getHost();
            SELF_IP 	= localServer.getAddr().getHost();
            Remote_ID 	= peer.getId();
            Peer_ID		= peerServer.getId();

            // Neither side may be standalone, and the modes must differ, as with 1 paired with 2.
            if (localServer.isStandalone() || peer.isStandalone() || peer.getMode()==localServer.getMode()) {
                return false;
            }
            if (peer.getAddr()==null||localServer.getAddr()==null||peer.getId()==null) {
                return false;
            }
            // A known peer id decides the match; without one, the full host and port addresses
            // must be equal.
            if(StringUtils.isNotEmpty(peerServer.getId())){
                if (peer.getId()!=null && !peerServer.getId().equals(peer.getId())) {
                    return false;
                }
            }else{
                if(!HostPortAddress.equalAddresses(peerServer.getAddr(),peer.getAddr())){
                    return false;
                }
            }

            matches = true;
            return true;
        } catch (Exception probablyPortConflict) {
            return false;
        } finally {
            // Printed for every false result, including the early returns.
            if(!matches){
                StringBuilder sb = new StringBuilder();
                sb.append("SELF ROLE : "     + SELF_ATT     + "\r\n");
                sb.append("REMOTE ROLE : "   + ATT_remote     + "\r\n");
                sb.append("REMOTE IP : "     + Remote_IP     + "\r\n");
                sb.append("PEER IP : "       + Peer_IP       + "\r\n");
                sb.append("SELF IP : "       + SELF_IP       + "\r\n");
                sb.append("REMOTE ID : "     + Remote_ID       + "\r\n");
                sb.append("PEER ID : "       + Peer_ID       + "\r\n");
                System.out.println("<#><#><#><#><#><#>checkPeerRedundancyMatch"+" return "+"FALSE"+" \r\n"+sb.toString());
            }
        }
    }

    public void setDelay(int d)
    {
        this.delay = d;
    }

    public void setPort(int p)
    {
        this.port = p;
        PortManager.registerPort(this.config.getPeerAddr().getHost(), p);
        HostPortAddress newPeerAddr = new HostPortAddress(this.config.getPeerAddr().getHost(), p);
        config.setPeerAddr(newPeerAddr);
        if (peerServer != null) peerServer.setAddr(newPeerAddr);
    }
    public void updatePeerAddress(String host,String id) {
        // Without a peer, neither config nor the id changes; the new address uses the stored port.
        if (peerServer != null) {
            peerServer.setId(id);
            HostPortAddress newPeerAddr = new HostPortAddress(host, this.port);
            config.setPeerAddr(newPeerAddr);
            peerServer.setAddr(newPeerAddr);
        }
    }
    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isWorking(){
        // Reads the state machine rather than the local Group, which createRedundancyControl
        // consults.
        return DeviceProfileColumns.isWorking(this.stateMachine.getSelfStatus(this.index));
    }

    public void syncPeerSettings() {
        // Only primary mode sends: the local settings are copied with mode 2 and status 1 and sent
        // to the peer's connection object when one exists.
        if (this.stateMachine.isPrimaryMode()) {
            String localSettingStr = this.stateMachine.getRedundancySettings().toJsonString();
            BackupSettings2 settings = BeanFactory.createBean(BackupSettings2.class, localSettingStr);
            settings.setMode(2);
            settings.setStatus(1);
            String settingStr = settings.toJsonString();
            if (peerServer != null && peerServer.getPeer() != null) {
                new MultiRedundancySettingCommand(peerServer.getPeer()).sendSetting(settingStr, false);
            }
        }
    }

}
