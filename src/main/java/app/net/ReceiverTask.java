/*
 * Thread body for MulticastUdpReceiver: runs the receive loop to completion, then clears the
 * thread field and sets STOPPED.
 */
package app.net;

class ReceiverTask implements Runnable {

    final MulticastUdpReceiver receiver;

    ReceiverTask(MulticastUdpReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        receiver.runReceiveLoop();
        receiver.thread = null;
        receiver.setState(ServiceState.STOPPED);
    }
}
