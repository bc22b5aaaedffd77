/*
 * A cursor over the rows of a log query, read one element at a time. count() gives the number of
 * rows the query matched, and close() releases the query; a cursor closes itself when the last
 * element has been read.
 */
package app.devicedb;

import java.util.Enumeration;

public abstract class LogCursor<T> implements Enumeration<T> {
	public abstract int count();

	public abstract void close();
}
