/*
 * Resolves the target IDs for an operation, then fixes the grid it runs on and where up to two
 * given devices sit in it. create returns null when no target IDs resolve, and applyLayout must be
 * called afterwards to fill grid and cellPositions. The default layout uses the session's whole
 * grid, a type 2 grouping uses a sub-grid from the session, and a type 3 grouping uses a single
 * cell at 0, 0.
 */
package app.layout;

import geometry.SessionState;

import java.util.Map;

/**
 * A PlacedPage has a set layout on one page, and all screens are part of a grid.
 * The WallParams describe such a page layout.
 *
 */
public class PlacedPage extends TargetResolution {
  /**
   * Grid parameters used for this operation.
   */
  public WallParams grid;

  /** Default grid size to use. */
  public final static WallParams defaultGrid = new WallParams(1, 1);

  /**
   * Two slots that match idSet[0] and idSet[1]; an entry stays null when its ID is -1 or is not
   * found.
   */
  public SessionState[] cellPositions = new SessionState[2];

  /**
   * Creates a operational set associated with the specified parameters.
   * @param session The session associated with this operation.
   * @param idSet The set of device IDs whose positions will be used to recalculate dimensions.
   * @param layout The layout of this operation.
   * @param targetIds Specifiable target IDs for this operation.
   */
  public PlacedPage(WallSession session, int[] idSet, Layout layout,
      String[] targetIds) {
    super(session, idSet, layout, targetIds);
  }

  /**
   * Creates a operational set associated with the specified parameters. If no target IDs are
   * resolved, this method returns null (nothing to do).
   * @param session The session associated with this operation.
   * @param idSet The set of device IDs whose positions will be used to recalculate dimensions.
   * @param layout The layout of this operation.
   * @param operations The operations per member.
   */
  public static PlacedPage create(WallSession session, int[] idSet,
      Layout layout, Map<Integer, String[]> operations) {
    String[] targetIds = TargetResolution.resolveTargetIds(idSet, layout, operations);
    if (targetIds == null) {
      return null;
    }
    return new PlacedPage(session, idSet, layout, targetIds);
  }

  /**
   * Populate this object with grid parameters and element positions.
   * @param idSet The set of device IDs whose positions will be used to recalculate dimensions.
   * @param layout The layout of this operation.
   */
  public void applyLayout(int[] idSet, Layout layout) {
    // idSet must hold at least two entries, with -1 marking an unused one.
    if (layout.layoutId == Layout.DEFAULT_LAYOUT_ID) {
      this.grid = session.getParams();
      int dimensionX = this.grid.dimensionX;
      int dimensionY = this.grid.dimensionY;
      // Obtain from grid if it's possible
      for (int i = 0; i < 2; i++) {
        if (idSet[i] != -1) {
          int index = session.indexOfScreen(idSet[i]);
          if (index != -1) {
            cellPositions[i] = new SessionState(index, dimensionX, dimensionY);
          }
        }
      }
    } else if (this.group != null) { // This is a multi-device grouping
      // Other grouping types, and a non-default layout with no group, leave grid and cellPositions
      // unset.
      if (group.groupingType == 2) {
        // This is a subset of a page
        grid = session.buildParams(group, idSet, cellPositions);
      } else if (group.groupingType == 3) {
        // Collapse to a single cell
        grid = defaultGrid;
        for (int i = 0; i < 2; i++) {
          // In a single-cell grid every present ID sits at 0, 0; ids comes from the superclass and
          // must have an entry for each slot checked.
          if (idSet[i] != -1 && ids != null && ids[i] != null) {
            cellPositions[i] = new SessionState(0, 0);
          }
        }
      }
    }
  }
}
