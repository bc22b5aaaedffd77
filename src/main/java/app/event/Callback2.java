/*
 * Single-method callback given a result value; it is serializable so that payloads holding it can
 * be serialized.
 */
package app.event;

import java.io.Serializable;

/**
 * A callback for handling events that were asynchronously enqueued.
 */
@FunctionalInterface
public interface Callback2<T> extends Serializable {
    void onResult(T data);
}
