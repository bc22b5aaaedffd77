/*
 * Widths of the four edges of a screen (its bezels), in the order top, right, bottom, left.
 */
package geometry;

public class Margins extends Sides {
	private final int[] sides = new int[4];

	public Margins(int top, int right, int bottom, int left) {
		sides[TOP] = top;
		sides[RIGHT] = right;
		sides[BOTTOM] = bottom;
		sides[LEFT] = left;
	}

	/** A missing or short array leaves the missing sides unresolved. */
	public Margins(int[] values) {
		for (int i = 0; i < 4; i++) {
			sides[i] = values != null && i < values.length ? values[i] : Integer.MAX_VALUE;
		}
	}

	@Override
	public int getTop() {
		return sides[TOP];
	}

	@Override
	public int getRight() {
		return sides[RIGHT];
	}

	@Override
	public int getBottom() {
		return sides[BOTTOM];
	}

	@Override
	public int getLeft() {
		return sides[LEFT];
	}

	/** True when all four widths are known and not negative. */
	public boolean isAllValid() {
		for (int v : sides) {
			if (v < 0 || v == Integer.MAX_VALUE)
				return false;
		}
		return true;
	}
}
