/*
 * Pool task that resets the server's peer and then stops the server; an exception from either step
 * is printed, not rethrown.
 */
package redundancy;

class ServerStopTask implements Runnable {
    final RedundancyManager server;
    final ServerGroup manager;

    ServerStopTask(ServerGroup manager, RedundancyManager server) {
        this.manager = manager;
        this.server = server;
    }

    @Override
    public void run() {
        try {
            this.server.resetPeer();
            this.server.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
