/*
 * Runs replication to the manager's peer host with the given parameter and the manager's delay, on
 * a pool thread.
 */
package redundancy;

class SyncStartTask implements Runnable {
    final String syncParameter;
    final WorkingModeHandler owner;

    SyncStartTask(WorkingModeHandler owner, String syncParameter) {
        this.owner = owner;
        this.syncParameter = syncParameter;
    }

    @Override
    public void run() {
        this.owner.replicator.onStart(this.owner.manager.getPeerAddr().getHost(), this.syncParameter, this.owner.manager.getDelay());
        // The flag is cleared only after replicate returns, so a 0x500C during replication still
        // sees a pending switch-over.
        this.owner.switchOverPending = false;
    }
}
