/*
 * Expires when a sync has not finished within 120 s of its start or of the last file activity.
 */
package redundancy;

import java.util.TimerTask;

final class SyncFinishTimeoutTask extends TimerTask {
    private Group peer;
    final StandbySyncHandler handler;

    public SyncFinishTimeoutTask(StandbySyncHandler handler, Group peer) {
        super();
        this.handler = handler;
        this.peer = peer;
    }

    @Override
    public void run() {
        StandbySyncHandler.LOG.debug("[No{}] SyncFinishTimeout expired.", handler.serverId);
        // Clears the shared timer first, so the expiry fires only once and a later
        // startFinishTimer arms a new one, then feeds event 20494 into the state machine.
        synchronized (StandbySyncHandler.finishLock) {            
            if(StandbySyncHandler.finishTimer!=null) {
                StandbySyncHandler.finishTimer.cancel();
                StandbySyncHandler.finishTimer = null;
            }
            peer.notifyEvent(20494, null);
        }
    }
}
