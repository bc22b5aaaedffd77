/*
 * A delayed task that, after one second, calls retry on its receiver with a retry count that
 * defaults to 1. The receiver is also given to DelayedTask's constructor together with the delay.
 */
package com.obterel.KX.manager.devices;

import util.DelayedTask;

class ReceiverDelayedTask extends DelayedTask {
    private static final long DELAY_MILLIS = 1000;

    private final RxDevice receiver;
    /**
     * Overwritten by the two-argument constructor and by subclasses after the base constructor has
     * run.
     */
    protected int retries = 1;

    public ReceiverDelayedTask(RxDevice receiver) {
        super(receiver, DELAY_MILLIS);
        this.receiver = receiver;
    }

    public ReceiverDelayedTask(RxDevice receiver, int retries) {
        this(receiver);
        this.retries = retries;
    }

    @Override
    public void run() {
        receiver.retry(retries);
    }
}
