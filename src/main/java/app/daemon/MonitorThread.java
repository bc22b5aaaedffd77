/*
 * Every second calls DaemonParameters.loadParameters, which rereads the file only when its
 * modification time has advanced; an interrupt ends the loop.
 */
package app.daemon;

final class MonitorThread extends Thread {
    MonitorThread(final String name) {
        super(name);
    }

    @Override
    public void run() {
        try {
            while (true) {
                Thread.sleep(1000L);
                DaemonParameters.loadParameters();
            }
        }
        catch (final InterruptedException ex) {}
    }
}
