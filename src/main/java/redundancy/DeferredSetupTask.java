/*
 * Pool task that runs RedundancyManager.switchToWorkingMode for the given server with the given flag.
 */
package redundancy;

class DeferredSetupTask implements Runnable {
    final RedundancyManager server;
    final boolean flag;

    DeferredSetupTask(RedundancyManager server, boolean flag) {
        this.server = server;
        this.flag = flag;
    }

    @Override
    public void run() {
        this.server.switchToWorkingMode(this.flag);
    }
}
