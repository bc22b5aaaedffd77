/*
 * Anything known by a numeric id.
 */
package geometry;

public interface Identifiable {
	int getId();
}
