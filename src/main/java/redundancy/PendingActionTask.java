/*
 * Timer task that acts on the manager's restartState and then runs checkServerStatus on every
 * tick.
 */
package redundancy;

import java.util.TimerTask;

class PendingActionTask extends TimerTask {
    final ServerGroup manager;

    PendingActionTask(ServerGroup manager)
      {
    this.manager = manager;
  }
  
  @Override
  public void run() {
        try {
            switch (this.manager.restartState) {
                case 0:
                    // State 0 cancels the heartbeat timer and drops the reference, so this task
                    // stops with it.
                    this.manager.heartbeatTimer.cancel();
                    this.manager.heartbeatTimer = null;
                    break;
                case 1:
                    // State 1 counts skipCounter down once per run and calls
                    // broadcastHeartbeat with null when it is 0 or less; a counter of 2 gives
                    // two quiet runs before the call.
                    if (this.manager.skipCounter <= 0) {
                        this.manager.broadcastHeartbeat(null);
                    } else {
                        this.manager.skipCounter -= 1;
                    }
                    break;
            }
            this.manager.checkServerStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
