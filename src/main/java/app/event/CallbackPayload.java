/*
 * Pairs a queued value with an optional callback; invokeCallback passes the value to the callback
 * and does nothing when the callback is null.
 */
package app.event;

import java.io.Serializable;

public class CallbackPayload<T> implements Serializable {
    private final T payload;
    private final Callback2<T> callback;

    public CallbackPayload(T data, Callback2<T> callback) {
        this.payload = data;
        this.callback = callback;
    }

    public T getPayload() {
        return payload;
    }

    public void invokeCallback() {
        if (callback != null)
            callback.onResult(payload);
    }
}
