/*
 * Runs the DB thread's full-copy completion on a pool thread, dispatched when a group moves from
 * state 5 to 8.
 */
package redundancy;

class DbSyncTask implements Runnable {
    final WorkingModeHandler owner;

    DbSyncTask(WorkingModeHandler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.dbThread.onFullDbCopyFinished();
    }
}
