/*
 * A delayed receiver task that passes two retries to the receiver instead of the default one.
 */
package com.obterel.KX.manager.devices;

class ReceiverRetryTask extends ReceiverDelayedTask {

    public ReceiverRetryTask(RxDevice receiver) {
        super(receiver);
        retries = 2;
    }
}
