/*
 * Pool task that waits 4 s and then starts the server.
 */
package redundancy;

class ServerStartTask implements Runnable {
    final RedundancyManager server;
    final ServerGroup manager;

    ServerStartTask(ServerGroup manager, RedundancyManager server) {
        this.manager = manager;
        this.server = server;
    }

    @Override
    public void run() {
        try {
            // An interrupt only cuts the wait short; doStart still runs, and its exceptions are
            // printed.
            Thread.sleep(4000L);
        } catch (InterruptedException e) {
        }
        try {
            this.server.doStart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
