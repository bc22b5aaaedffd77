/*
 * Plain holder that pairs a value with a callback and the extra argument meant for it. All fields
 * are public and mutable.
 */
package app.net;

import java.util.function.BiConsumer;

public class CallbackTask<T> {
	public T data;
	public BiConsumer<T, Object> callback;
	public Object callbackArg;

	public CallbackTask(T data, BiConsumer<T, Object> callback, Object callbackArg) {
	    this.data = data;
	    this.callback = callback;
	    this.callbackArg = callbackArg;
	}
}
