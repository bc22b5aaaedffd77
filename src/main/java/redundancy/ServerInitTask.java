/*
 * Pool task that forces the given server into standby.
 */
package redundancy;

class ServerInitTask implements Runnable {
    final RedundancyManager server;

    ServerInitTask(RedundancyManager server) {
        this.server = server;
    }

    @Override
    public void run() {
        this.server.forceStandby();
    }
}
