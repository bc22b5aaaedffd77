/*
 * Fires every 40 s while the request timer lives, feeding event 20513 into the state machine,
 * which retries the sync while the state stays 12 and otherwise cancels the timer.
 */
package redundancy;

import java.util.TimerTask;

final class SyncRequestTimeoutTask extends TimerTask {
    private Group peer;
    final StandbySyncHandler handler;

    public SyncRequestTimeoutTask(StandbySyncHandler handler, Group peer) {
        super();
        this.handler = handler;
        this.peer = peer;
    }

    @Override
    public void run() {
        StandbySyncHandler.LOG.debug("[No{}] SyncRequestTimeout expired.", handler.serverId);
        synchronized (StandbySyncHandler.requestLock) {
            peer.notifyEvent(20513, null);
        }
    }
}
