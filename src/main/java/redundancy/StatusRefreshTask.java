/*
 * Pool task that waits 600 ms and then asks the peer Group of every other managed server to
 * refresh its status.
 */
package redundancy;

class StatusRefreshTask implements Runnable {
    final ServerGroup manager;

    StatusRefreshTask(ServerGroup manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(600L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        try {
            for (int i = 0; i < this.manager.serverCount; i++) {
                // The manager's own index and null or peerless entries are skipped. The try covers
                // the whole loop, so one exception stops the refresh for the remaining servers.
                if (i != this.manager.selfIndex) {
                    RedundancyManager server = this.manager.managers[i];
                    if (server != null) {
                        Group peerServer = server.getPeerServer();
                        if (peerServer != null) {
                            peerServer.poll();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
