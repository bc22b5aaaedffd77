/*
 * After a 50 ms delay, requests EDID options from the receiver for the given transmitter, but only
 * when the receiver has a session id and a non-empty target access array. A missing session id is
 * logged to stderr and nothing else happens, while a missing or empty access array is skipped
 * silently.
 */
package com.obterel.KX.manager.devices;

import util.DelayedTask;

//used for delayed alarm handling
class ReceiverAlarmTask extends DelayedTask {
    private static final long DELAY_MILLIS = 50;
    final DeviceManager manager;

    private final RxDevice receiver;
    private final String transmitterId;

    public ReceiverAlarmTask(DeviceManager manager, RxDevice receiver, String transmitterId) {
        super(receiver, DELAY_MILLIS);
        this.manager = manager;
        this.receiver = receiver;
        this.transmitterId = transmitterId;
    }

    @Override
    public void run() {
        if (receiver != null) {
            String sessionId = receiver.getSessionId();
            if (sessionId != null) {
                TargetAccess[] tas = receiver.getTargetAccessArray();
                if (tas != null && tas.length > 0) {
                    receiver.getEdidOptions(transmitterId);
                }
            } else {
                System.err.println("TxAlarmNotificationTask sessionId == null??? rx.id=" + receiver.getId());
            }
        }
    }
}
