/*
 * Re-fires a delayed sync request on a pool thread, tagging the original parameter with the guard
 * timer's name.
 */
package redundancy;

class WarmupRetryTask implements Runnable {
    final WarmupResetTask task;

    WarmupRetryTask(WarmupResetTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Fires 20483 (0x5003) only if the server still works, the owner's peer is the same group
        // and that group is still in state 4 or 9; otherwise the request is dropped.
        if ((this.task.owner.server.isWorking()) && (this.task.peer == this.task.owner.peer) && ((this.task.peer.getState() == 4) || (this.task.peer.getState() == 9))) {
            this.task.peer.notifyEvent(20483, this.task.syncParameter + ":" + "RedundancyWarmupGuardTimer");
        }
    }
}
