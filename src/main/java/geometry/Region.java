/*
 * A rectangle-like area whose four sides can be read by name or by side index (see Sides).
 */
package geometry;

public interface Region {
	int getTop();

	int getRight();

	int getBottom();

	int getLeft();

	int get(int side);
}
