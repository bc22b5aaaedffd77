/*
 * Sends one sync request to the peer on a pool thread, dispatched by
 * StandbySyncHandler.startSyncIfNeeded. The request body comes from the handler, and the response
 * callback moves the peer to state 4. A SUCCESS result is logged and reported as a transition to
 * 4; any other result is only logged.
 */
package redundancy;

import com.obterel.KX.manager.main.ResultCode;
import app.net.AlarmReporter;

class SendSyncRequestTask implements Runnable {
    final StandbySyncHandler handler;
    final Group peer;

    SendSyncRequestTask(StandbySyncHandler handler, Group peer) {
        this.handler = handler;
        this.peer = peer;
    }

    public void run() {
        final String oldState = String.format("%d", peer.getState());
        // Send the request to the peer server
        if(peer.sendSyncRequest(
            handler.buildSyncRequest(),
            response -> {
                peer.setState(4);
                StandbySyncHandler.LOG.debug("[No{}] checkAndStartSync1: sendSyncRequest got response then server state is {}.", handler.serverId, Group.stateName(peer.getState()));
            }) == ResultCode.SUCCESS) {
            StandbySyncHandler.LOG.debug("[No{}] checkAndStartSync1: sendSyncRequest done when server state is {}.", handler.serverId, Group.stateName(peer.getState()));

            try {
                // Exceptions from reporting are swallowed so they cannot affect the request
                // outcome.
                AlarmReporter.getInstance().report(handler.server.getAddr().getHost(), "standby["+handler.serverId+"]", "triggerEvent",
                    "sendSyncRequest", "oldState", oldState,
                    "newState", String.format("%d", 4), "peerAddr", peer.getAddr().getHost());
            } catch (Exception e) {
            }
        }
        else {
            StandbySyncHandler.LOG.debug("[No{}] checkAndStartSync1: sendSyncRequest fail when server state is {}.", handler.serverId, Group.stateName(peer.getState()));
        }
    }
};
