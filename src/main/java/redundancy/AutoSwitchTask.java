/*
 * Pool task that, on a server that is both slave and working, passes 20506 to the peer group's control with a
 * parameter built from the sync parameter and 2.
 */
package redundancy;

class AutoSwitchTask implements Runnable {
    final WorkingModeHandler owner;
    final String syncParameter;

    AutoSwitchTask(WorkingModeHandler owner, String syncParameter) {
        this.owner = owner;
        this.syncParameter = syncParameter;
    }

    @Override
    public void run() {
        if ((this.owner.server.isSlave()) && (this.owner.server.isWorking())) {
            WorkingModeHandler.LOG.debug("[No{}] Switch to WORKING mode automatically.", Integer.valueOf(this.owner.serverId));
            // If no peer is set, only the debug line is logged and nothing is sent.
            if (this.owner.peer != null) {
                this.owner.peer.notifyEvent(20506, Formatter.buildParam(this.syncParameter, 2));
            }
        }
    }
}
