/*
 * A rectangle given by its four sides; a side of Integer.MAX_VALUE is not resolved yet.
 */
package geometry;

public class Rect extends Sides implements Region {
	protected int top;
	protected int left;
	protected int bottom;
	protected int right;

	public Rect(int top, int left, int bottom, int right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	@Override
	public int getTop() {
		return top;
	}

	@Override
	public int getRight() {
		return right;
	}

	@Override
	public int getBottom() {
		return bottom;
	}

	@Override
	public int getLeft() {
		return left;
	}

	/** True once every side is resolved. */
	public boolean isValid() {
		return top != Integer.MAX_VALUE && left != Integer.MAX_VALUE && bottom != Integer.MAX_VALUE
				&& right != Integer.MAX_VALUE;
	}
}
