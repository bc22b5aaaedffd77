/*
 * Holds a grouping type, member device IDs, optional target IDs and display options. It answers
 * membership by a linear search, and difference by comparing the type first and then the members
 * in order.
 */
package app.layout;

/**
 * This class represents a multi-member grouping of devices (RX).
 *
 */
public class Grouping {
  public int groupingType;
  public int[] members;
  /**
   * Optional list of Target IDs of this group.
   */
  public String[] targetIds;
  /** Optional properties used for displaying device members in layouts. */
  public ScreenPlacement options;

  public Grouping() {

  }

  public Grouping(int groupingType, int[] members) {
    this.groupingType = groupingType;
    this.members = members;
  }

  public boolean containsMember(int deviceId) {
    return indexOfMember(deviceId) != -1;
  }

  public int indexOfMember(int deviceId) {
    // Returns the first position of the ID, so with duplicates the earliest one is reported; null
    // or empty members contain nothing.
    if (members == null || members.length <= 0) {
      return -1;
    }
    for (int j = 0; j < members.length; j++) {
      if (members[j] == deviceId) {
        return j;
      }
    }
    return -1;
  }

  /**
   * @param compareTo The object to compare with.
   * @return True if there are any differences, otherwise false.
   */
  public boolean differsFrom(Grouping compareTo) {
    // The type is compared first, so groupings with different types count as different even when
    // their members match.
    if (this.groupingType != compareTo.groupingType) {
      return true;
    }

    if (this.members == compareTo.members) {
      return false;
    }

    if (this.members.length != compareTo.members.length) {
      return true;
    }

    // Order matters: members {1,2} and {2,1} count as different.
    int i = 0;
    while (i < this.members.length) {
      if (this.members[i] != compareTo.members[i]) {
        return true;
      }
      i++;
    }
    return false;
  }
}
