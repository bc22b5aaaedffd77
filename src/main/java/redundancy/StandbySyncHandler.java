/*
 * Drives the standby side of a two-server redundancy pair. handleEvent is a state machine keyed by
 * numeric event codes: it moves the peer Group between numeric states, starts database syncs,
 * tracks received files and decides when the local server switches between working and standby
 * mode. checkAndStartSync marks the peer as syncing, arms a repeating request timeout and an
 * overall finish timeout, and lets startSyncIfNeeded dispatch a SendSyncRequestTask. The timers
 * and their locks are static, so all instances share one of each, and expiries come back into
 * handleEvent as events 20513 and 20494.
 */
package redundancy;

import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.messages.commands.FilePacketReceiver;
import app.event.EventType;
import app.net.AlarmReporter;

import java.util.Timer;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class StandbySyncHandler extends Formatter {
    static final Logger LOG = Log.getLogger(StandbySyncHandler.class);

    /**
     * Each timeout is also the repeat period: a timer fires first after 40 s (or 120 s) and then
     * again every period until it is cancelled.
     */
    private static final int SYNC_REQUEST_TIMEOUT_MS = 40000;
    private static final int SYNC_FINISH_TIMEOUT_MS = 120000;

    /**
     * Static, so this lock and requestTimer are shared by every instance; checkAndStartSync
     * creates the timer only while it is null, so repeated sync starts never stack timers.
     */
    static Object requestLock = new Object();
    private static Timer requestTimer;
    /**
     * Guards finishTimer, which SyncFinishTimeoutTask also reads and clears directly under this
     * lock.
     */
    static Object finishLock = new Object();
    static Timer finishTimer;

    /**
     * Starts true only when no interrupted DB restore (touch file) is pending. startSyncIfNeeded clears it
     * and event 20492 sets it; it decides whether a lost peer makes the local server take over at
     * once.
     */
    private boolean dbSynced = !dbThread.hasTouchFile();
    /**
     * Counts connect-failure events (20491); reset by 20482 and used only to mute the log after
     * three failures.
     */
    private int connectFailures = 0;

    /**
     * Time in ms of the last sync activity, or -1 when not tracking; startSyncIfNeeded starts
     * tracking, and a synced report or a successful fallback switch stops it.
     */
    private long lastActivityTime = -1;

    /**
     * Refreshes only while tracking, so calling it never starts the 25-second inactivity check by
     * itself.
     */
    public void updateLastActivity(){
        if(lastActivityTime>-1)
            lastActivityTime = System.currentTimeMillis();
    }

    public StandbySyncHandler(RedundancyManager redundancy){
        super(redundancy);
    }

    @Override
    public void onConnectFailed(Group other){
        if (other==peer)
            peer.notifyEvent(20491, null);
    }

    /**
     * Runs after checkAndStartSync has set state 12 and armed both timers. It clears dbSynced,
     * starts activity tracking, then picks one outcome: in standby with a working peer it sends
     * the request on the thread pool so this thread does not wait; a standby master facing a
     * standby peer becomes working; outside standby, a slave facing a working peer steps down to
     * standby.
     */
    private void startSyncIfNeeded(Group other){
        LOG.debug("[No{}] Peer is connected. Check if sync is needed.", serverId);
        
        // A different group returns here, leaving the state 12 and timers already set by the
        // caller.
        if (other != this.peer) {
            LOG.debug("[No{}] Not an expected server. CheckANdStartSync aborted.", serverId);
            return;
        }
        dbSynced = false;
        lastActivityTime = System.currentTimeMillis();
        
        if (server.isStandby()) {
            // I'm in standby mode and the peer server has become working. Let's check if sync is needed.
            if(peer.isWorking()){

                LOG.debug("[No{}] Send sync request.", serverId);
                ServerMain.getThreadPool().dispatch(new SendSyncRequestTask(this, other));
            }
            else{
                LOG.debug("[No{}] checkAndStartSync1: self is not working.", serverId);
                if(peer.isStandby() && server.isMaster() && server.isStandby()) {
                    manager.trySwitchToWorking();

                } else {
                    LOG.debug("[No{}] Peer status: {}.", serverId, Group.getStatusString(peer.getStatus()));
                }
            }

        } else {
            LOG.debug("[No{}] checkAndStartSync1: self is not standby.", serverId);
            if (peer.isWorking() && server.isSlave()) {
                // Both servers are working; as the slave, self switches to standby.
                manager.switchToStandby();
            }
        }
    }

    /**
     * State machine transition functions.
     */
    @Override
    public boolean handleEvent(Group other, int event, Object param) {
        // Records the state before the transition; newState tracks what gets reported, and
        // needReport is cleared where checkAndStartSync already reports its own transition. Events
        // outside the switch return false with no report.
        int oldState = other.getState();
        int newState = oldState;
        boolean needReport = true;

        // Stop logging repeated connection failures after the third one
        if(!(event==20491 && connectFailures>=3))
        {
            // With connectFailures at 0, 1 and 2 the event is logged; from the fourth consecutive
            // failure on it stays silent until 20482 resets the count.
            LOG.debug(">>>>>---- [No{}] {} receive Event {} when old state = {}",serverId,
                other.getName(), EventType.getName(event),Group.stateName(oldState));
        }

        switch (event) {
        // Event 20481 only moves state 0 to 1; from any other state it changes nothing but is
        // still reported.
        case 20481:
            switch (oldState){
                case 0:
                    other.setState(1);
                    newState = 1;
                    break;
            }
            break;
        // Event 20482 always forces state 3, logging when it overrides a state other than 0 or 1,
        // and clears the failure count.
        case 20482:
            if (oldState!=0 && oldState!=1){
                LOG.debug("--------- [No{}] {} Event {} forces state {} to new state {} ", serverId,
                        other.getName(), EventType.getName(event), Group.stateName(oldState), Group.stateName(3));
            }
            other.setState(3);
            newState = 3;
            connectFailures=0;
            break;
        // While the peer stays in state 12 the sync is retried on each 40 s tick and the repeating
        // timer stays alive; once the state has moved on, the tick cancels the shared timer
        // instead.
        case 20513:
            // Sync request timed out
            if (oldState == 12) {
                LOG.debug("[No{}] event ET_SYNCREQUEST_TIMEOUT checkAndStartSync.", serverId);
                checkAndStartSync(other);
                needReport = false;
            }
            synchronized (requestLock) {
                if (oldState != 12) {
                    if( requestTimer != null) {
                        LOG.debug("[No{}] event ET_SYNCREQUEST_TIMEOUT timer cancel.", serverId);
                        requestTimer.cancel();
                        requestTimer = null;
                    }
                }
            }
            break;
        // A lost peer goes to state 0. If the DB is synced, or tracking shows over 25000 ms
        // without activity, the local server takes over; otherwise handlePeerLost decides.
        // Example: last activity 100000 ms, now 126000 ms, gap 26000 > 25000, so it switches and
        // on success resets tracking to -1, so later failures fall through to handlePeerLost.
        case 20491:
            // Connection to the peer failed
            other.setState(0);
            newState = 0;

            try {
                System.out.println("qpqpqpqpqpqpqpq ET_SERVER_CONNECT_FAILED to switchToWorkingMode : " + ServerMain.getServerGroup().isStandby());

                if (dbSynced) {
                    // Switch over if the working server reports the DB is already synced.
                    while (server.isStandby() && !ServerMain.getServerGroup().isStandby()) {
                        System.out.println("qpqpqpqpqpqpqpq Because Switch to StandBy do not complete, so pending to switchToWorkingMode");
                        Thread.sleep(20);
                    }
                    manager.trySwitchToWorking();

                } else if (lastActivityTime > -1 && System.currentTimeMillis() - lastActivityTime > 25000) {
                    // No sync activity for too long
                    while (server.isStandby() && !ServerMain.getServerGroup().isStandby()) {
                        System.out.println("qpqpqpqpqpqpqpq Because Switch to StandBy do not complete, so pending to switchToWorkingMode");
                        Thread.sleep(20);
                    }
                    if (manager.trySwitchToWorking()) {
                        lastActivityTime = -1;
                    }
                } else {
                    ServerMain.getServerGroup().updateGroupActive();
                }

            }catch (Exception e) {
                System.out.println("qpqpqpqpqpqpqpq Because Exception happened, so cancel to send 0x152 cmd");
                e.printStackTrace();
            }

            // Counted after the try, so a failure inside the switch logic still increments it.
            connectFailures++;
            break;
        // Event 20485 applies the same takeover rules as 20491 without waiting on the standby
        // switch, and only when the peer is not already in state 0, so repeats are ignored.
        case 20485:
            if (oldState != 0) {
                other.setState(0);
                newState = 0;
                if (dbSynced) {
                    manager.trySwitchToWorking();
                } else if (lastActivityTime > -1 && System.currentTimeMillis() - lastActivityTime > 25000) {
                    if (manager.trySwitchToWorking()) {
                        lastActivityTime = -1;
                    }
                } else {
                    ServerMain.getServerGroup().updateGroupActive();
                }
            }
            break;
        // Event 20504 starts a sync only from state 3 and only when the manager matches the peer, so one is
        // needed.
        case 20504:
            switch (oldState){
            case 3:
                if (this.manager.checkPeerRedundancy(other)) {
                    // Sync is needed
                    LOG.debug("--------- [No{}] {} Event {} in old state = {} to checkAndStartSync.", serverId,
                        other.getName(), EventType.getName(event), Group.stateName(oldState));
                    checkAndStartSync(other);
                    needReport = false;
                }
                break;
            }
            break;
        // Event 20492 ends the sync: inactivity tracking and the finish timeout stop, the peer
        // enters state 9 and a switch back may be prepared.
        case 20492:
            LOG.debug("[No{}] Working server says DB is synced.", serverId);
            dbSynced = true;
            lastActivityTime = -1;
            cancelFinishTimer();
            other.setState(9);
            newState = 9;
            autoSwitchBackIfEnabled();
            break;
        case 20493:
            // A parameter of 1 means already in standby; the event is still reported, with the
            // state unchanged.
            if (statusOf(param) == 1) {
                LOG.debug("[No{}] Already in standby status", serverId);
                break;
            }
            other.setState(4);
            newState = 4;
            manager.switchToWorking(paramString(param, "0"));
            break;
        // File events 20486 and 20487 count as sync activity and push the finish timeout back by a
        // full 120 s; the state moves (to 6, then 7) only when the received file's event type is
        // 20484.
        case 20486:
            if (lastActivityTime > -1)
                lastActivityTime = System.currentTimeMillis();

            restartFinishTimer(other);
            FilePacketReceiver receivedFile = other.getReceiveFile();
            if (receivedFile.getEventType() == 20484) {
                other.setState(6);
                newState = 6;
            }
            break;
        case 20487:
            if (lastActivityTime > -1)
                lastActivityTime = System.currentTimeMillis();

            restartFinishTimer(other);
            receivedFile = other.getReceiveFile();
            if (receivedFile.getEventType() == 20484) {
                other.setState(7);
                newState = 7;

                if (receivedFile != null) {
                    // Applying the file runs on the thread pool; ReceiveFileTask posts 20488 when
                    // it is done.
                    ServerMain.getThreadPool().dispatch(new ReceiveFileTask(this, receivedFile, other));
                }
            }
            break;
        // Event 20488 returns the peer to state 4 and echoes 20488 back to the peer.
        case 20488:
            other.setState(4);
            newState = 4;

            other.fireEvent(20488);
            break;
        case 20494:
            // Sync did not finish in time: restart it from the states that wait for the peer
            switch (oldState) {
                case 2:
                case 4:
                case 9:
                    other.setState(12);
                    checkAndStartSync(other);
                    needReport = false;
                    break;
            }
            // Any state other than 0 or 1 also notifies the peer with 20507, whether or not a
            // restart happened.
            if (oldState != 0 && oldState != 1) {
                other.fireEvent(20507);
            }
            break;
        // Accepted so they return true and are reported, with no state change.
        case 20495:
        case 20507:
            //Do nothing
            break;
        default:
            return false;
        }

        // Reporting errors are swallowed so they never alter the transition or its return value.
        if (needReport) {
            try {
                AlarmReporter.getInstance().report(server.getAddr().getHost(), "standby["+serverId+"]", "triggerEvent",
                    String.format("0x%04X", event), "oldState", String.format("%d", oldState),
                    "newState", String.format("%d", newState), "peerAddr", other.getAddr().getHost());
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Entry point for a sync attempt. Under requestLock it reports the move to state 12, sets it
     * and arms the repeating request timeout if none runs; then startSyncIfNeeded sends the
     * request and startFinishTimer arms the 120 s overall limit. A repeat call while timers exist
     * only refreshes state and report.
     */
    public void checkAndStartSync(Group other){
        // Setup a timer for sync timeout
        System.out.println("TYTYTYTYTYTYTYTYTY \r\n"+RedundancyManager.stackTraceOf(Thread.currentThread()));

        synchronized (requestLock) {
            try {
                AlarmReporter.getInstance().report(server.getAddr().getHost(), "standby["+serverId+"]", "triggerEvent",
                    "checkAndStartSync", "oldState", String.format("%d", other.getState()),
                    "newState", String.format("%d", 12), "peerAddr", other.getAddr().getHost());
            } catch (Exception e) {
            }
            other.setState(12);

            LOG.debug("[No{}] SyncRequestTimeout scheduled.", serverId);
            if (requestTimer == null) {
                requestTimer = new Timer("SyncRequestTimer");
                requestTimer.schedule(new SyncRequestTimeoutTask(this, other), SYNC_REQUEST_TIMEOUT_MS, SYNC_REQUEST_TIMEOUT_MS);
            }
        }

        startSyncIfNeeded(other);
        startFinishTimer(other);
    }
    
    /**
     * Arms the finish timeout only if none is pending; SyncFinishTimeoutTask clears the field when
     * it fires, so the next call arms a fresh one.
     */
    public void startFinishTimer(Group other) {
        synchronized (finishLock) {
            LOG.debug("[No{}] SyncFinishTimeout scheduled.", serverId);
            if (finishTimer == null) {
                finishTimer = new Timer("SyncFinishTimeout");
                finishTimer.schedule(new SyncFinishTimeoutTask(this, other), SYNC_FINISH_TIMEOUT_MS, SYNC_FINISH_TIMEOUT_MS);
            }
        }
    }
    
    public void cancelFinishTimer() {
        synchronized (finishLock) {
            if (finishTimer != null) {
                LOG.debug("[No{}] SyncFinishTimeout cancel.", serverId);

                finishTimer.cancel();
                finishTimer = null;
            }
        }
    }
    
    /**
     * Only resets an already armed timer, so file events arriving while no sync is timed never
     * start one. A cancelled java.util.Timer cannot schedule again, hence the new instance.
     */
    public void restartFinishTimer(Group other) {
        synchronized (finishLock) {
            if (finishTimer != null) {
                LOG.debug("[No{}] SyncFinishTimeout cancel.", serverId);

                finishTimer.cancel();
                finishTimer = new Timer("SyncFinishTimeout");
                finishTimer.schedule(new SyncFinishTimeoutTask(this, other), SYNC_FINISH_TIMEOUT_MS, SYNC_FINISH_TIMEOUT_MS);
            }
        }
    }
    
    /**
     * Only a master currently in standby may switch back, and it does so automatically only when
     * the server group is ready and auto switch-back is enabled.
     */
    public void autoSwitchBackIfEnabled() {
        if (server.isMaster() && server.isStandby()) {
            if(ServerMain.getServerGroup().isStandby() && server.isAutoSwitchBack()) {
                prepareSwitchOver();
                LOG.debug("[No{}] Get ready for switch over automatically.", serverId);
            } else {
                LOG.debug("[No{}] Not switch to WORKING mode until user does it manually.", serverId);
            }                
        }
    }

    /**
     * Stops both shared timers and nulls the fields, so later checkAndStartSync or
     * startFinishTimer calls create new ones.
     */
    @Override
    public void cancelTimers() {
        synchronized (requestLock) {
            if(requestTimer!=null) {
                requestTimer.cancel();
                requestTimer = null;
            }
        }
        synchronized (finishLock) {
            if(finishTimer!=null) {
                finishTimer.cancel();
                finishTimer = null;
            }
        }
    }

}
