/*
 * Presents a single point as a region whose left and right are its x and whose top and bottom are
 * its y. This lets a point serve as the anchor region of a RelativeOffset, with zero width and
 * height.
 */
package app.layout;

import geometry.Point;
import geometry.Region;
import geometry.Sides;

/**
 * A region collapsed to a single point: each side maps to the point's x or y.
 */
public class PointLayout extends Sides implements Region {
  private Point point;

  public PointLayout(int x, int y) {
    point = new Point(x, y);
  }

  /**
   * Get the side value of this region's top.
   * @return The top of the valid region.
   */
  @Override
  public int getTop() {
    return point.y;
  }

  /**
   * Get the side value of this region's right eg for x-ordinate calculations.
   * @return The right of the valid region.
   */
  @Override
  public int getRight() {
    return point.x;
  }

  /**
   * Get the side value of this region's bottom.
   * @return The bottom of the valid region.
   */
  @Override
  public int getBottom() {
    return point.y;
  }

  /**
   * Get the side value of this region's left eg for x-ordinate calculations.
   * @return The left of the valid region.
   */
  @Override
  public int getLeft() {
    return point.x;
  }

  @Override
  public int get(int side) {
    // A side index for which Sides.isHorizontal is true reads x; any other index reads y.
    return Sides.isHorizontal(side) ? point.x : point.y;
  }
}
