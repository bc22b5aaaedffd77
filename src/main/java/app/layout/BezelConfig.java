/*
 * A bean holding a cell's id, bezel widths and anchor point, which CellBase and DisplayCell read
 * to build and place a cell.
 */
package app.layout;

import geometry.Identifiable;

/**
 * Configuration of a cell: its id, bezels and anchor point.
 */
public class BezelConfig implements Identifiable {
  protected int id;
  protected int[] bezels;
  protected AnchorPoint anchorPoint;

  public int[] getBezels() {
    return bezels;
  }

  /**
   * Args 1-4: top, right, bottom, left
   */
  public void setBezels(int[] bezels) {
    // The array is stored as given, so later changes made by the caller show through; DisplayCell
    // wraps it in Margins.
    this.bezels = bezels;
  }

  public AnchorPoint getAnchorPoint() {
    return anchorPoint;
  }
  public void setAnchorPoint(AnchorPoint anchorPoint) {
    this.anchorPoint = anchorPoint;
  }

  public BezelConfig() {

  }

  public BezelConfig(int id, AnchorPoint anchorPoint) {
    this.id = id;
    this.anchorPoint = anchorPoint;
  }

  public int getId() {
    return id;
  }


  public void setId(int id) {
    this.id = id;
  }

}
