/*
 * Pairs an array of RX target IDs with the wall grid parameters they are placed in.
 */
package app.layout;

/**
 * For representing an RX target/grid pair.
 *
 */
public class TargetPair {
  public String[] targetIds;
  public WallParams grid;

  public TargetPair(String[] targetIds, WallParams grid) {
    this.targetIds = targetIds;
    this.grid = grid;
  }

}
