/*
 * Base for a grid cell: a Rect with every side starting at Integer.MAX_VALUE, the same unresolved
 * marker RelativeOffset uses. It carries the device index, an anchor definition and the
 * LayoutLookup used to resolve it. A neighbour is made by asking a cell for an anchor on one of
 * its sides, which is how GridPageLayout chains cells together.
 */
package app.layout;

import geometry.Anchor;
import geometry.Point;
import geometry.Rect;

/**
 * A base class representing a multi-dimensional grid screen configurations managed by
 * GridPageLayout. This class handles relative anchoring to other screens in the grid.
 *
 */
public class CellBase extends Rect implements ValidRegion {
  protected int index; // Device index
  protected int row = -1;
  protected int column = -1;
  protected Anchor anchor; // Anchor definition (to be parsed)
  protected LayoutLookup resolver;

  public CellBase() {
    // All four sides start at Integer.MAX_VALUE, so every side reads as unresolved when the cell
    // is created.
    super(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  /**
   * Creates an object based on the specified anchor position.
   * @param resolver Layout resolving object.
   * @param index Device index
   * @param anchor Anchor definition
   */
  public CellBase(LayoutLookup resolver, int index, Anchor anchor) {
    this();
    this.index = index;
    this.resolver = resolver;
    this.anchor = anchor;
  }

  public CellBase(LayoutLookup resolver, BezelConfig config) {
    this();
    this.resolver = resolver;
    this.index = config.getId();
    this.anchor = new Anchor(config.getAnchorPoint());
  }

  /**
   * Returns an anchor point based on this region and the specified side.
   * @param side The side/edge to use, one of TOP|RIGHT|BOTTOM|LEFT corresponding with values 0-3
   *  respectively.
   * @return A new anchor structure relative to this object.
   */
  public Anchor anchorForSide(int side) {
    // Values outside 0-3 give null. Each anchor is keyed by this cell's index, not its grid
    // position, so renumbering cells changes what their neighbours attach to.
    Anchor anchor = null;
    if (side == 3) { // LEFT
      anchor = Anchor.leftOf(index);
    }
    if (side == 1) { // RIGHT
      anchor = Anchor.rightOf(index);
    }
    if (side == 0) { // TOP
      anchor = Anchor.topOf(index);
    }
    if (side == 2) { // BOTTOM
      anchor = Anchor.bottomOf(index);
    }
    return anchor;
  }

  /**
   * @return A new Point object containing the left and top of this object.
   */
  public Point location() {
    return new Point(getLeft(), getTop());
  }

  /**
   * @return Index of this object.
   */
  public int getIndex() {
    return index;
  }

  /**
   * Store the two position values of this cell; -1 for both when unknown.
   * @param row First value.
   * @param column Second value.
   */
  public void setPosition(int row, int column) {
    // No checks are done; DisplayCell stores scaled monitor sizes here, or -1, -1 when no receiver
    // is found.
    this.row = row;
    this.column = column;
  }
}
