/*
 * After a 50 ms delay, resolves the receiver's session into targets and binds the session to the
 * given transmitter and target. At run time it reads the receiver's session id, asks the manager
 * for the matching targets and stores them on the receiver. It binds only if the receiver then
 * reports at least one target access.
 */
package com.obterel.KX.manager.devices;

import util.DelayedTask;

//used for delayed session binding
class ReceiverSessionTask extends DelayedTask {
    private static final long DELAY_MILLIS = 50;
    final DeviceManager manager;

    private final RxDevice receiver;
    private final String targetId;
    private final String transmitterId;

    public ReceiverSessionTask(DeviceManager manager, RxDevice receiver, String transmitterId, String targetId) {
        super(receiver, DELAY_MILLIS);
        this.manager = manager;
        this.receiver = receiver;
        this.transmitterId = transmitterId;
        this.targetId = targetId;
    }

    @Override
    public void run() {
        if (receiver != null) {
            String sessionId = receiver.getSessionId();
            if (sessionId != null) {
                //get targets from session id
                final DeviceTarget[] targets = manager.getAccessibleTargets(receiver.getId(), sessionId, "Session");
                receiver.setTargetAccessList(targets);

                TargetAccess[] tas = receiver.getTargetAccessArray();
                if (tas != null && tas.length > 0) {
                    receiver.sendStringPair(transmitterId, targetId);
                }
            } else {
                // A missing session id is only logged; no targets are set and nothing is bound.
                System.err.println("sessionId == null??? rx.id=" + receiver.getId());
            }
        }
    }
}
