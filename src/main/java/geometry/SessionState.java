/*
 * Position of a screen within a video wall grid: column x and row y, counted from 0. Built
 * either from the two values or from the screen's ordinal in a row-by-row grid.
 */
package geometry;

public class SessionState extends Point {
	/** The single screen of a plain (non-wall) connection. */
	public static final SessionState DEFAULT = new SessionState(0, 0);

	public SessionState(int x, int y) {
		super(x, y);
	}

	/**
	 * Screen number ordinal of a grid dimensionX columns wide, filled row by row; dimensionY
	 * rows are expected, so an ordinal past the grid keeps counting rows.
	 */
	public SessionState(int ordinal, int dimensionX, int dimensionY) {
		this(dimensionX > 0 ? ordinal % dimensionX : 0, dimensionX > 0 ? ordinal / dimensionX : 0);
	}
}
