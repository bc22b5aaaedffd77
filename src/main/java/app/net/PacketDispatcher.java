/*
 * Hands inbound packets from network threads to one background consumer. enqueue adds a task map
 * to a static queue and releases a permit; ConsumerThread takes a permit, polls the queue and
 * calls dispatch, which passes the packet to its connection's processInbound. The queue, the
 * semaphore and the consumer thread are static, so all instances share them, while running belongs
 * to each instance.
 */
package app.net;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jetty.io.EndPoint;

public class PacketDispatcher {

    public static final Boolean SINGLE_THREAD_CONSUMER_ENABLED = false;
    /**
     * Counts queued tasks; it starts at zero so the consumer waits until enqueue releases a
     * permit.
     */
    static final Semaphore available = new Semaphore(0);
    static final ConcurrentLinkedQueue<Map<String, Object>> queue = new ConcurrentLinkedQueue<>();
    // Background consumer thread
    private static Thread consumerThread;
    private final AtomicBoolean running = new AtomicBoolean(false);

    public PacketDispatcher() {
        running.set(false);
    }

    public Boolean isRunning() {
        return running.get();
    }

    public Boolean isStopped() {
        return !running.get();
    }

    public Boolean start() {

        // Start background consumer worker
        consumerThread = new ConsumerThread(this, "Packet Consume Thread");
        consumerThread.setDaemon(true);
        consumerThread.start();

        // Set running flag     
        running.set(true);

        return true;

    }

    /**
     * Fast submit – returns immediately.
     */
    public static void enqueue(final Map<String, Object> packet) {
        // The task is added before the permit is released, so a consumer that holds a permit finds
        // a task in the queue.
        queue.add(packet);
        available.release();
    }

    /**
     * Actual processing logic
     */
    final void dispatch(final Map<String, Object> wDispatchTask) {
        try {
            // Tasks lacking any of the four keys are dropped; a value of the wrong type throws
            // ClassCastException, which the outer catch swallows.
            if (wDispatchTask.containsKey("cmdId")
                    && wDispatchTask.containsKey("packet")
                    && wDispatchTask.containsKey("endpoint")
                    && wDispatchTask.containsKey("connection")) {
                final int cmdId = (Integer) wDispatchTask.get("cmdId");
                final EndPoint endpoint = (EndPoint) wDispatchTask.get("endpoint");
                final Packet packet = (Packet) wDispatchTask.get("packet");
                final AbstractAppConnection _appConn = (AbstractAppConnection) wDispatchTask.get("connection");
                try {
                    _appConn.processInbound(packet);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

        } catch (Exception ex) {
        }

    }

    public void stop() {
        if (consumerThread != null) {
            try {
                consumerThread.interrupt();
                consumerThread.join();
            } catch (Exception suppressed) {
            }
        }

        // Clear queue
        running.set(false);
        // Leftover permits are not drained, so after a restart the consumer may get a permit and
        // poll null, which it skips.
        queue.clear();
        consumerThread = null;
    }

}
