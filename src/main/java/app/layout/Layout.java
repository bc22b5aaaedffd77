/*
 * Holds a named layout as an array of groupings. It answers which grouping contains a device ID
 * and whether two layouts' groupings differ position by position. containsMember is a null test on
 * findGrouping, and differsFrom hands each pair to Grouping.differsFrom.
 */
package app.layout;

/**
 * A named layout made of groupings of devices (RX).
 *
 */
public class Layout {
  public static final int TEMP_LAYOUT_ID = -2;
  /**
   * Other classes compare layoutId against DEFAULT_LAYOUT_ID to choose the unkeyed operation path.
   */
  public static final int DEFAULT_LAYOUT_ID = -1;

  public int layoutId;
  public String name;
  public Grouping[] grouping;

  public Layout() {

  }

  public Layout(int layoutId, String name, Grouping[] grouping) {
    this.layoutId = layoutId;
    this.name = name;
    this.grouping = grouping;
  }

  public boolean containsMember(int deviceId) {
    return findGrouping(deviceId) != null;
  }
  /**
   * Find the grouping containing the specified ID.
   * @param deviceId The device ID.
   * @return The matching Grouping object.
   */
  public Grouping findGrouping(int deviceId) {
    // An ID of -1 counts as no device, and a missing or empty grouping array finds nothing; when
    // several groupings contain the ID, the first one wins.
    if (deviceId == -1 || grouping == null || grouping.length == 0) {
      return null;
    }
    for (int i = 0; i < grouping.length; i++) {
      if (grouping[i].containsMember(deviceId)) {
        return grouping[i];
      }
    }
    return null;
  }

  /**
   * @param compareTo The object to compare with.
   * @return True if there are any differences, otherwise false.
   */
  public boolean differsFrom(Layout compareTo) {
    // The same array reference, including both null, means no difference; compareTo itself must be
    // non-null.
    if (this.grouping == compareTo.grouping) {
      return false;
    }

    if (this.grouping == null || compareTo.grouping == null) {
      return true;
    }

    if (this.grouping.length != compareTo.grouping.length) {
      return true;
    }

    for (int i = 0; i < this.grouping.length; i++) {
      if (this.grouping[i].differsFrom(compareTo.grouping[i])) {
        return true;
      }
    }
    return false;
  }

}
