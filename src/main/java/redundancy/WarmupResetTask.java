/*
 * Ends one warmup delay by clearing the owner's warmupScheduled flag, so a later delay can be
 * scheduled, and then hands the retry to the thread pool.
 */
package redundancy;

import com.obterel.KX.manager.main.ServerMain;
import java.util.TimerTask;

class WarmupResetTask extends TimerTask {
    final Group peer;
    final String syncParameter;
    final WorkingModeHandler owner;

    WarmupResetTask(WorkingModeHandler owner, Group peer, String syncParameter) {
        this.owner = owner;
        this.peer = peer;
        this.syncParameter = syncParameter;
    }

    @Override
    public void run() {
        synchronized (this.owner.lock) {
            // The flag is cleared under the owner's lock, the same lock scheduleWarmup checks it
            // under.
            this.owner.warmupScheduled = false;
        }
        ServerMain.getThreadPool().dispatch(new WarmupRetryTask(this));
    }
}
