/*
 * A pair of results. The insert helpers of DbSession return the update count as first (also
 * readable as code) and the generated keys as second.
 */
package app.db;

public class Tuple<A, B> {
	public final A first;
	public final B second;
	public final A code;

	public Tuple(A first, B second) {
		this.first = first;
		this.second = second;
		this.code = first;
	}

	public A getFirst() {
		return first;
	}
}
