/*
 * Pool task that runs RedundancyServer.access$3700 for the given server with the given flag.
 */
package redundancy;

class DeferredSetupTask implements Runnable {
    final RedundancyServer server;
    final boolean flag;

    DeferredSetupTask(RedundancyServer server, boolean flag) {
        this.server = server;
        this.flag = flag;
    }

    @Override
    public void run() {
        RedundancyServer.access$3700(this.server, this.flag);
    }
}
