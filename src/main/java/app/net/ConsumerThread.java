/*
 * Consumes the dispatcher's shared queue until interrupted. Waiting at most 100 ms per permit
 * keeps the thread responsive, and an interrupt ends the loop when tryAcquire throws
 * InterruptedException. Failures in dispatch are caught, so one bad task does not stop the thread.
 */
package app.net;

import java.util.Map;
import java.util.concurrent.TimeUnit;

class ConsumerThread extends Thread {

    final PacketDispatcher owner;

    ConsumerThread( PacketDispatcher owner, String threadName ) {
        super( threadName );
        this.owner = owner;
    }

    @Override
    public void run() {

        try {

            while (true) {

                if (PacketDispatcher.available.tryAcquire( 100, TimeUnit.MILLISECONDS )) {

                    try {
                        Map<String, Object> pkt = PacketDispatcher.queue.poll();
                        if (pkt != null) {
                            owner.dispatch( pkt );
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }

            }
        } catch (InterruptedException e) {
        }
    }

}
