/*
 * Builds a regular wall of DisplayCells from WallParams and works out sub-grids for groupings.
 * Cells are created row by row, each anchored to the right edge of its left neighbour or, at the
 * start of a row, to the bottom edge of the cell above, so every position follows from the first
 * cell. buildParams narrows the grid to the rows and columns a grouping's members occupy.
 * resolveTargets passes that work to PlacedPage.
 */
package app.layout;

import geometry.Margins;
import geometry.SessionState;

import java.util.ArrayList;
import java.util.Map;

/**
 * Subclass for a regular screen grid. In addition to WallSession methods, this class assigns
 * bezels to the screens of a wall.
 */
public class GridPageLayout extends WallSession {

  public GridPageLayout(WallParams params) {
    this.params = params;

    buildGrid(params);
  }

  /**
   * Builds the grid of screens, each one anchored to its left or upper neighbour.
   *
   * @param params The WallParams object that describes the blade layout.
   * @return 0
   */
  public synchronized int buildGrid(WallParams params) {
    int total = params.dimensionX * params.dimensionY;
    this.screens = new ArrayList<>(total);
    this.mode = 0;
    this.params = params;

    // Initialize first blade
    int index = 0;
    DisplayCell screen = null;

    Margins bezels = scaledBezels(params);

    // The first cell starts one bezel width up and to the left of the origin, in the thousandfold
    // units of scaledBezels; bezelX 10 gives -10000.
    int minX = params.bezelX * -1000;
    int minY = params.bezelY * -1000;
    index = 0;
    for (int y = 0; y < params.dimensionY; y++) {
      for (int x = 0; x < params.dimensionX; x++) {
        // Device indices are 1-based: the cell at row y, column x gets y*dimensionX+x+1.
        int deviceIndex = index + 1;
        if (index == 0) {
          // The first cell is built from the minimum x and y rather than from a neighbour's
          // anchor.
          screen = new DisplayCell(this, deviceIndex, minX, minY);
        } else {
          if (x == 0) {
            // Link the cell to the bottom edge of the first cell of the previous row
            screen = screens.get((y - 1) * params.dimensionX).createNeighbor(
                deviceIndex, 2);
          } else {
            // Link the cell to the right edge of the previous cell
            screen = screens.get(index - 1).createNeighbor(deviceIndex, 1);
          }
        }
        screen.setBezels(bezels);
        this.screens.add(index, screen);
        index++;
      }
    }
    return 0;
  }

  /**
   * Convenience method to quickly calculate bezels based on the grid's bezel dimensions.
   * @param params Grid settings.
   * @return Resultant bezels corresponding to args 1-4: Top, Right, Bottom, Left.
   */
  public static Margins scaledBezels(WallParams params) {
    // Half of each bezel goes on each side of a cell, so bezelX 10 gives left and right margins of
    // 5000 and two adjacent cells total 10000.
    int dimensionX = params.bezelX * 1000;
    int dimensionY = params.bezelY * 1000;
    Margins bezels = new Margins(dimensionY / 2, dimensionX / 2,
        dimensionY / 2, dimensionX / 2);
    return bezels;
  }

  /**
   * Returns a new WallParams object with dimensions that include the specified grouping members,
   * and stores the positions of the two specified IDs within that range.
   * @see WallSession#buildParams(Grouping,int[],SessionState[])
   */
  @Override
  public WallParams buildParams(Grouping grouping, int[] ids, SessionState[] result) {
    int minX = Integer.MAX_VALUE;
    int maxX = 0;
    int minY = Integer.MAX_VALUE;
    int maxY = 0;
    int dimensionX = this.params.dimensionX;
    int dimensionY = this.params.dimensionX;
    // For each member, indexOfScreen gives its position in the list, and the SessionState built
    // from it supplies the x and y for the bounding box; members not on the grid are skipped.
    int len = grouping.members.length;
    SessionState[] positions = new SessionState[len];
    // Discover the actual range that these IDs occupy in the current grid.
    int index = 0;
    int[] idxLinked = { -1, -1 };
    for (int i = 0; i < len; i++) {
      index = grouping.members[i];
      if (index == ids[0]) { // Keep track of the index of first ID
        idxLinked[0] = i;
      }
      if (index == ids[1]) { // Keep track of the index of second ID
        idxLinked[1] = i;
      }
      int ordinal = indexOfScreen(index); // Get the index of each screen in list.
      if (ordinal != -1) {
        positions[i] = new SessionState(ordinal, dimensionX, dimensionY);
        if (positions[i].x < minX) {
          minX = positions[i].x;
        }
        if (positions[i].x > maxX) {
          maxX = positions[i].x;
        }
        if (positions[i].y < minY) {
          minY = positions[i].y;
        }
        if (positions[i].y > maxY) {
          maxY = positions[i].y;
        }
      }
    }

    // If no member is found on the grid, min stays above max and null is returned.
    if (minX > maxX || minY > maxY) {
      return null;
    }

    // Relocate each discovered screen relative to upper left of grid subset.
    dimensionX = maxX - minX + 1;
    dimensionY = maxY - minY + 1;
    WallParams result2 = new WallParams(this.params);
    result2.dimensionX = dimensionX;
    result2.dimensionY = dimensionY;

    // Store linked party positions
    for (int i = 0; i < 2; i++) {
      if (idxLinked[i] != -1) {
        result[i] = new SessionState(positions[idxLinked[i]].x - minX, positions[idxLinked[i]].y
            - minY);
      }
    }
    if (grouping != null && grouping.options != null) {
      result2.scaleMode = grouping.options.scaleMode;
    }
    return result2;
  }

  @Override
  public TargetResolution resolveTargets(int[] ids, Layout layout,
      Map<Integer, String[]> operations) {
    // A null PlacedPage, meaning no target IDs resolved, is passed back as is.
    PlacedPage result = PlacedPage.create(this, ids, layout, operations);
    if (result != null) {
      result.applyLayout(ids, layout);
    }
    return result;
  }
}
