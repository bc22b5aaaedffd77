/*
 * Side indexes TOP, RIGHT, BOTTOM and LEFT (0-3) and reading a side by its index.
 * Integer.MAX_VALUE stands for a side that is not known yet.
 */
package geometry;

public abstract class Sides {
	public static final int TOP = 0;
	public static final int RIGHT = 1;
	public static final int BOTTOM = 2;
	public static final int LEFT = 3;

	/** RIGHT and LEFT are x values, TOP and BOTTOM y values. */
	public static boolean isHorizontal(int side) {
		return side == RIGHT || side == LEFT;
	}

	public abstract int getTop();

	public abstract int getRight();

	public abstract int getBottom();

	public abstract int getLeft();

	public int get(int side) {
		switch (side) {
		case TOP:
			return getTop();
		case RIGHT:
			return getRight();
		case BOTTOM:
			return getBottom();
		case LEFT:
			return getLeft();
		default:
			return Integer.MAX_VALUE;
		}
	}
}
