/*
 * Where a wall cell's top-left corner lies: an x and a y Offset, each either a fixed value or a
 * side of another cell. The factories place a cell next to cell index on one of its sides.
 */
package geometry;

import app.layout.AnchorPoint;
import app.layout.FixedOffset;
import app.layout.Offset;
import app.layout.RelativeOffset;

public class Anchor {
	private final Offset x;
	private final Offset y;
	/** Height of the cell in pixels when it is known from the start, 0 otherwise. */
	private final int height;

	public Anchor(Offset x, Offset y) {
		this.x = x;
		this.y = y;
		this.height = 0;
	}

	/** A cell at the fixed position (x, y) with the given height. */
	public Anchor(int x, int y, int height) {
		this.x = new FixedOffset(x);
		this.y = new FixedOffset(y);
		this.height = height;
	}

	/** The first two descriptions of the configured point: x, then y. */
	public Anchor(AnchorPoint point) {
		this.x = point != null && point.getLength() > 0 ? AnchorPoint.parse(point.get(0)) : null;
		this.y = point != null && point.getLength() > 1 ? AnchorPoint.parse(point.get(1)) : null;
		this.height = 0;
	}

	public static Anchor leftOf(int index) {
		return new Anchor(new RelativeOffset(index, Sides.LEFT), new RelativeOffset(index, Sides.TOP));
	}

	public static Anchor rightOf(int index) {
		return new Anchor(new RelativeOffset(index, Sides.RIGHT), new RelativeOffset(index, Sides.TOP));
	}

	public static Anchor topOf(int index) {
		return new Anchor(new RelativeOffset(index, Sides.LEFT), new RelativeOffset(index, Sides.TOP));
	}

	public static Anchor bottomOf(int index) {
		return new Anchor(new RelativeOffset(index, Sides.LEFT), new RelativeOffset(index, Sides.BOTTOM));
	}

	public Offset getX() {
		return x;
	}

	public Offset getY() {
		return y;
	}

	public int getHeight() {
		return height;
	}
}
