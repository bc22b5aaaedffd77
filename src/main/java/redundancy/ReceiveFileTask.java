/*
 * Applies a received sync file on a pool thread, then posts event 20488 so StandbySyncHandler
 * returns the peer to state 4 and acknowledges it.
 */
package redundancy;

import com.obterel.KX.manager.messages.commands.FilePacketReceiver;

class ReceiveFileTask implements Runnable {
    final StandbySyncHandler handler;
    final FilePacketReceiver receivedFile;
    final Group peer;

    ReceiveFileTask(StandbySyncHandler handler, FilePacketReceiver receivedFile,
            Group peer) {
        this.handler = handler;
        this.receivedFile = receivedFile;
        this.peer = peer;
    }

    public void run() {
        handler.dbThread.onFullDbReceived(receivedFile.getFileName());

        peer.notifyEvent(20488, null);
    }
}
