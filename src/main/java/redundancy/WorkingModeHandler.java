/*
 * Handles redundancy events for a server in working mode. handleEvent moves each Group through
 * numbered states, starts or stops replication, and reports every handled event with its old and
 * new state. A sync request in state 4 or 9 first passes a warmup guard: shouldDelaySync checks
 * how long the DB thread has been active and samples its queued-SQL counter. When the guard says
 * wait, a daemon timer runs a WarmupResetTask that re-fires the request after WARMUP_RETRY_MS.
 * Replication, the post-copy step and switch-over run on the shared thread pool as small task
 * objects that read this handler's fields, and lock guards the warmup state they share.
 */
package redundancy;

import app.event.BaseEvent;
import app.net.AlarmReporter;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.RedundantDbThread;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.session.SessionInfo;
import com.obterel.KX.manager.session.StreamLaunch;
import encoding.BeanFactory;
import sync.FileRemover;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class WorkingModeHandler extends Formatter {
    static final Logger LOG = Log.getLogger(WorkingModeHandler.class);
    /**
     * Minimum time since the DB thread's last active time before any rate is sampled; a value of 0
     * or less turns the age check off.
     */
    private static final long WARMUP_MIN_MS;
    /**
     * Delay before a held-back sync request is re-fired; Timer.schedule rejects a negative delay
     * with IllegalArgumentException.
     */
    private static final long WARMUP_RETRY_MS;
    /**
     * A measured rate at or below this allows sync. A rate above it, or above SQL_RATE_BUSY,
     * delays sync, and the two cases differ only in their log message.
     */
    private static final double SQL_RATE_READY;
    private static final double SQL_RATE_BUSY;
    /**
     * Counter ceiling, one million below Long.MAX_VALUE; at or above it measureSqlRate resets the
     * counter and returns no rate for that sample.
     */
    private static final long MAX_QUEUED_COUNT;
    /**
     * Set by event 0x5010 and cleared when SyncStartTask finishes; it decides whether 0x500C
     * reports the sync as done or switches over.
     */
    boolean switchOverPending;
    /**
     * Guards warmupScheduled, warmupTimer and the rate sample; WarmupResetTask takes this same
     * lock.
     */
    final Object lock;
    private Timer warmupTimer;
    /**
     * True while a retry is queued, so repeated delayed requests schedule only one retry.
     */
    boolean warmupScheduled;
    /**
     * Baseline for the rate; 0 means no baseline yet, so the next sample only records one.
     */
    private long lastSampleTime;
    private long lastSampleCount;

    /**
     * Falls back to the default when the property is missing, blank or not a number, so a
     * malformed value never stops class loading.
     */
    private static double readRateProperty(String name, double defaultValue) {
        String value = System.getProperty(name);
        if ((value == null) || (value.trim().isEmpty())) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
        }
        return defaultValue;
    }


    public WorkingModeHandler(RedundancyManager redundancyServer) {
        super(redundancyServer);
        this.switchOverPending = false;
        this.lock = new Object();
        this.warmupScheduled = false;
        this.lastSampleTime = 0L;
        this.lastSampleCount = 0L;
    }

    // Queued SQL statements per second since the previous sample; negative while no rate is available.
    private double measureSqlRate() {
        // Only reached from shouldDelaySync after its dbThread null check. The negative results
        // are -1 after a counter reset, -2 for a first baseline and -3 when time or the counter
        // went backwards; each one makes the caller wait for another retry.
        long now = System.currentTimeMillis();
        long count = this.dbThread.getCounter();
        synchronized (this.lock) {
            // Resetting before the counter can wrap also rebases the sample on the value
            // resetCounter returns.
            if (count >= MAX_QUEUED_COUNT) {
                long resetCount = this.dbThread.resetCounter();
                this.lastSampleTime = now;
                this.lastSampleCount = resetCount;
                LOG.warn("[No{}] Warmup guard reset SQL queue counter before overflow.", Integer.valueOf(this.serverId));
                return -1.0D;
            }
            if (this.lastSampleTime <= 0L) {
                this.lastSampleTime = now;
                this.lastSampleCount = count;
                return -2.0D;
            }
            long elapsed = now - this.lastSampleTime;
            long delta = count - this.lastSampleCount;
            this.lastSampleTime = now;
            this.lastSampleCount = count;
            // The baseline is still moved forward here, so the next call can compute a normal
            // rate.
            if ((elapsed <= 0L) || (delta < 0L)) {
                return -3.0D;
            }
            // Example: counts 1000 then 1150 over 3000 ms give 150 * 1000 / 3000 = 50.0 per
            // second, which equals the default ready threshold and allows sync.
            return delta * 1000.0D / elapsed;
        }
    }

    // Holds back DB sync while the server has only just started working or the SQL rate is still high.
    private boolean shouldDelaySync() {
        // A reading it cannot use allows sync instead of blocking it: no DB thread, no recorded
        // active time, or a clock that now reads earlier than that time.
        if (this.dbThread == null) {
            return false;
        }
        long lastActive = this.dbThread.getLastActiveTime();
        if (lastActive <= 0L) {
            return false;
        }
        long workingAge = System.currentTimeMillis() - lastActive;
        if (workingAge < 0L) {
            return false;
        }
        // Example with the 60000 ms default: a DB thread last active 20000 ms ago delays sync. The
        // rate is not sampled then, so the baseline stays unset.
        if ((WARMUP_MIN_MS > 0L) && (workingAge < WARMUP_MIN_MS)) {
            LOG.warn("[No{}] Warmup guard DB sync - Delay. workingAge={}ms < min={}ms, queueSize={}, queuedSqlCount={}", new Object[]{Integer.valueOf(this.serverId), Long.valueOf(workingAge), Long.valueOf(WARMUP_MIN_MS), Integer.valueOf(this.dbThread.getQueueSize()), Long.valueOf(this.dbThread.getCounter())});
            return true;
        }
        // Right after construction or resetWarmup, this sample only sets the baseline and returns
        // -2, so one more retry passes before any rate can allow sync.
        double sqlRate = measureSqlRate();
        if (sqlRate < 0.0D) {
            LOG.warn("[No{}] Warmup guard DB sync - Delay. Waiting for SQL rate sample. sqlRate={}, queueSize={}, queuedSqlCount={}", new Object[]{Integer.valueOf(this.serverId), String.format("%.2f", new Object[]{Double.valueOf(sqlRate)}), Integer.valueOf(this.dbThread.getQueueSize()), Long.valueOf(this.dbThread.getCounter())});
            return true;
        }
        if (sqlRate > SQL_RATE_BUSY) {
            LOG.warn("[No{}] Warmup guard DB sync - Delay. SQL rate is busy. sqlRate={}/s > busy={}/s, queueSize={}, queuedSqlCount={}", new Object[]{Integer.valueOf(this.serverId), String.format("%.2f", new Object[]{Double.valueOf(sqlRate)}), String.format("%.2f", new Object[]{Double.valueOf(SQL_RATE_BUSY)}), Integer.valueOf(this.dbThread.getQueueSize()), Long.valueOf(this.dbThread.getCounter())});
            return true;
        }
        if (sqlRate > SQL_RATE_READY) {
            LOG.warn("[No{}] Warmup guard DB sync - Delay. SQL rate is not low enough. sqlRate={}/s > ready={}/s, queueSize={}, queuedSqlCount={}", new Object[]{Integer.valueOf(this.serverId), String.format("%.2f", new Object[]{Double.valueOf(sqlRate)}), String.format("%.2f", new Object[]{Double.valueOf(SQL_RATE_READY)}), Integer.valueOf(this.dbThread.getQueueSize()), Long.valueOf(this.dbThread.getCounter())});
            return true;
        }
        LOG.warn("[No{}] Warmup guard DB sync - Allow. SQL rate is low. sqlRate={}/s <= ready={}/s, queueSize={}, queuedSqlCount={}", new Object[]{Integer.valueOf(this.serverId), String.format("%.2f", new Object[]{Double.valueOf(sqlRate)}), String.format("%.2f", new Object[]{Double.valueOf(SQL_RATE_READY)}), Integer.valueOf(this.dbThread.getQueueSize()), Long.valueOf(this.dbThread.getCounter())});
        return false;
    }

    /**
     * Only one retry is queued at a time. A request that arrives while a retry is pending is
     * dropped here, and the pending retry keeps the first request's group and parameter.
     */
    private void scheduleWarmup(final Group group, final String syncParam) {
        synchronized (this.lock) {
            if (this.warmupScheduled) {
                return;
            }
            // Created lazily because resetWarmup cancels and discards the timer, and a cancelled
            // Timer accepts no new tasks.
            if (this.warmupTimer == null) {
                // A daemon thread, so a pending retry does not keep the JVM alive.
                this.warmupTimer = new Timer("RedundancyWarmupGuardTimer-" + this.serverId, true);
            }
            this.warmupScheduled = true;
            this.warmupTimer.schedule(new WarmupResetTask(this, group, syncParam), WARMUP_RETRY_MS);
        }
    }

    /**
     * Clears the sample as well, so the next delay measures from a fresh baseline; cancelling the
     * timer drops any retry it has not yet run.
     */
    private void resetWarmup() {
        synchronized (this.lock) {
            this.warmupScheduled = false;
            this.lastSampleTime = 0L;
            this.lastSampleCount = 0L;
            if (this.warmupTimer != null) {
                this.warmupTimer.cancel();
                this.warmupTimer = null;
            }
        }
    }

    /**
     * Without a replicator the request goes to skipReplication instead of running on the pool.
     */
    private void startReplication(String syncParam) {
        if (this.replicator != null) {
            ServerMain.getThreadPool().dispatch(new SyncStartTask(this, syncParam));
        } else {
            skipReplication();
        }
    }

    private void stopJobs() {
        if (this.replicator != null) {
            this.replicator.stop();
        }
    }

    @Override
    public void init() {
        super.init();
        // Sessions are cleared after the base init, so this handler starts with an empty registry.
        this.sessionRegistry.clearCaches();
    }

    @Override
    public void shutdown() {
        // Warmup is reset before replication stops, so the timer can no longer fire a delayed sync
        // request.
        resetWarmup();
        stopJobs();
    }

    @Override
    public boolean handleEvent(Group group, int event, Object param) {
        // newState only feeds the alarm report at the end; group.setState is what actually changes
        // the group.
        int state = group.getState();
        int newState = state;
        switch (event) {
            case 0x5001:
                switch (state) {
                    // 0x5001 acts only in state 0, moving it to 1; in any other state it is still
                    // reported.
                    case 0:
                        group.setState(1);
                        newState = 1;
                        break;
                }
                break;
            case 0x5002:
                // 0x5002 forces state 3 from any state; the change is logged only when leaving a
                // state other than 0 or 1.
                if ((state != 0) && (state != 1)) {
                    LOG.debug("--------- [No{}] {} Event {} forces state {} to new state {} ", new Object[]{Integer.valueOf(this.serverId), group.getName(), BaseEvent.nameOf(event), Group.stateName(state), Group.stateName(3)});
                }
                group.setState(3);
                newState = 3;
                break;
            case 0x5003:
                boolean handled = false;
                switch (state) {
                    // Only states 4 and 9 accept a sync request. Example: a request in state 4
                    // while the DB thread has been active for 20 s is held back, and the timer
                    // later re-fires 0x5003 for this group until the guard allows it; then the
                    // group goes to 5 and replication starts.
                    case 4:
                    case 9:
                        handled = true;
                        String syncParam = paramString(param, "0");
                        if (shouldDelaySync()) {
                            scheduleWarmup(group, syncParam);
                            LOG.warn("I'm working mode, I receive sync request from {}. Warmup guard delays replication, Parameter : {}", group.getPeer().getAppConnection().getRemoteAddr(), syncParam);
                        } else {
                            // Allowing the sync clears the timer and the sample, so a later delay
                            // starts from scratch.
                            resetWarmup();
                            group.setState(5);
                            newState = 5;
                            LOG.warn("I'm working mode, I receive sync request from {}. start Replication,Parameter : {}", group.getPeer().getAppConnection().getRemoteAddr(), syncParam);
                            startReplication(syncParam);
                        }
                        break;
                }
                if (!handled) {
                    LOG.warn("I'm working mode, I receive sync request from {}. Couldn't start sync, because oldstate did not match. Parameter : {}", group.getPeer().getAppConnection().getRemoteAddr(), paramString(param, "0"));
                }
                break;
            case 0x5004:
                // The payload is forwarded as 20484 only while the group is replicating in state
                // 5.
                if (state == 5) {
                    group.fireEvent(20484, payload(param));
                }
                break;
            case 0x5005:
                // Any non-zero state falls to 0 and replication stops; repeating the event in
                // state 0 changes nothing.
                if (state != 0) {
                    group.setState(0);
                    newState = 0;
                    if ((this.replicator != null) && ((this.replicator instanceof RedundantDbThread))) {
                        List backupFiles = ((RedundantDbThread) this.replicator).getBackupFiles();
                        new FileRemover((String[]) backupFiles.toArray(new String[0]));
                    }
                    stopJobs();
                }
                break;
            case 0x5008:
                // Only a group in state 5 moves to 8, and the full-copy completion step then runs
                // on the pool.
                if (state == 5) {
                    group.setState(8);
                    newState = 8;
                    ServerMain.getThreadPool().dispatch(new DbSyncTask(this));
                }
                break;
            case 0x500C:
                // Without a pending switch-over, the group goes to 9 and the peer is told through
                // 20492. With one, the handler switches over and leaves the group state unchanged.
                if (!this.switchOverPending) {
                    group.setState(9);
                    newState = 9;
                    LOG.debug("[No{}] Tell standby server that DB is synced.", Integer.valueOf(this.serverId));
                    group.fireEvent(20492);
                } else {
                    LOG.debug("[No{}] Switch Over To Master.", Integer.valueOf(this.serverId));
                    switchOver(paramString(param, "0"));
                }
                break;
            case 0x500D:
                if (statusOf(param) == 2) {
                    LOG.debug("[No{}] Already in working status", Integer.valueOf(this.serverId));
                } else {
                    this.manager.switchToStandby();
                }
                break;
            case 0x500E:
                // Any group not in state 0 gets the server status as a 20507 reply; a group in
                // state 12 also returns to 4.
                if (state != 0) {
                    group.fireEvent(20507, Integer.toString(this.server.getStatus()));
                }
                if (state == 12) {
                    group.setState(4);
                    newState = 4;
                }
                break;
            case 0x500F:
                stopJobs();
                break;
            case 0x5010:
                // The flag is set before the DB thread is prepared, so a 0x500C arriving
                // afterwards takes the switch-over path.
                this.switchOverPending = true;
                this.dbThread.requestSync();
                break;
            case 0x501B:
                // 0x501B has no action, but it is still reported and returns true.
                break;
            case 0x5018:
                switch (state) {
                    // Only a group in state 3 that the manager matches as its peer moves to 4, may
                    // fire 20528, and activates working mode.
                    case 3:
                        if (this.manager.matchesPeer(group)) {
                            group.setState(4);
                            newState = 4;
                            if (this.manager.consumePending()) {
                                group.fireEvent(20528);
                            }
                            activateWorkingMode();
                        }
                        break;
                }
                break;
            case 0x501A:
                LOG.debug("[No{}] Tell master to switch to working status, then slave itself sleeps 3s to switch to standby mode.", Integer.valueOf(this.serverId));
                // Timer(String) starts a non-daemon thread; SwitchOverTask cancels that timer
                // after running once, 3000 ms later.
                if (requestSwitch(paramString(param, "0")) == ResultCode.SUCCESS) {
                    Timer switchTimer = new Timer("SwitchStatus_Timer");
                    switchTimer.schedule(new SwitchOverTask(this, switchTimer), 3000L);
                }
                break;
            case 0x5032:
                // Each session parsed from the payload is added to the registry; the stream case
                // below works the same way for launches.
                for (SessionInfo session : BeanFactory.parse(SessionInfo[].class, payload(param))) {
                    this.sessionRegistry.addSession(session);
                }
                break;
            case 0x5033:
                for (StreamLaunch launch : BeanFactory.parse(StreamLaunch[].class, payload(param))) {
                    this.sessionRegistry.addConnection(launch);
                }
                break;
            case 0x5034:
                try {
                    Map values = BeanFactory.parse(Map.class, payload(param));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 0x501E:
                LOG.debug("[No{}] File sent successfually", Integer.valueOf(this.serverId));
                break;
            case 0x501F:
                LOG.debug("[No{}] File has been sent but no response received", Integer.valueOf(this.serverId));
                break;
            case 0x5025:
                LOG.debug("[No{}] My self is working status, Exception happened when executing full copy DB operation.", Integer.valueOf(this.serverId));
                // A failed full copy returns a replicating group to 4, one of the states that
                // accepts a new sync request.
                if (state == 5) {
                    group.setState(4);
                    newState = 4;
                }
                break;
            case 0x501C:
                group.fireEvent(20509);
                break;
            case 0x5036:
                group.fireEvent(20534);
                break;
            default:
                // Unknown events return false before the alarm report, so only handled events are
                // reported.
                return false;
        }
        // Any failure while reporting is ignored, so it never changes the result of a handled
        // event.
        try {
            AlarmReporter.getInstance().report(this.server.getAddr().getHost(), "working[" + this.serverId + "]", "triggerEvent", String.format("0x%04X", Integer.valueOf(event)), "oldState", String.format("%d", Integer.valueOf(state)), "newState", String.format("%d", Integer.valueOf(newState)), "peerAddr", group.getAddr().getHost());
        } catch (Exception e) {
        }
        return true;
    }

    public void switchOver(String syncParam) {
        // The switch itself runs on the pool; AutoSwitchTask checks the server's role when it
        // runs.
        ServerMain.getThreadPool().dispatch(new AutoSwitchTask(this, syncParam));
    }

    public boolean activateWorkingMode() {
        // Succeeds only when both this server and its peer are working. Only a master starts the
        // timer at 0 and requests sync; a slave just returns true.
        if ((this.server.isWorking()) && (this.peer.isWorking())) {
            if (this.server.isMaster()) {
                startTimer(0L);
                requestSync("0", 1);
            }
            return true;
        }
        return false;
    }

    static {
        // Long.getLong returns the default when the property is missing or is not a valid long;
        // these values are read once, at class load.
        WARMUP_MIN_MS = Long.getLong("cckm.redundancy.warmup.min.ms", 60000L);
        WARMUP_RETRY_MS = Long.getLong("cckm.redundancy.warmup.retry.ms", 3000L);
        SQL_RATE_READY = readRateProperty("cckm.redundancy.warmup.sqlRate.readyPerSec", 50.0D);
        SQL_RATE_BUSY = readRateProperty("cckm.redundancy.warmup.sqlRate.busyPerSec", 100.0D);
        MAX_QUEUED_COUNT = (9223372036853775807L);
    }
}
