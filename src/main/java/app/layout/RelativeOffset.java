/*
 * Resolves a coordinate as one side of an anchor region plus an adjustment. The region is either
 * given directly or looked up by index through a LayoutLookup on the first resolve, and then kept.
 * Integer.MAX_VALUE marks a value that cannot be resolved yet, both in the stored result and as
 * the return value.
 */
package app.layout;

import geometry.Region;

import java.util.regex.Matcher;

public class RelativeOffset implements Offset {
  private int adjust;
  private int anchorIndex;
  private Region anchor;
  private int anchorSide;
  private int resolvedValue;

  public RelativeOffset(String description) {
    parse(description);
    reset();
  }

  public RelativeOffset(int anchorIndex, int anchorSide, int adjust) {
    this(anchorIndex, null, anchorSide, adjust);
  }

  public RelativeOffset(int anchorIndex, int anchorSide) {
    this(anchorIndex, null, anchorSide, 0);
  }

  protected RelativeOffset(int anchorIndex, Region anchor, int anchorSide, int adjust) {
    this.anchorIndex = anchorIndex;
    this.adjust = adjust;
    this.resolvedValue = Integer.MAX_VALUE;
    this.anchor = anchor;
    this.anchorSide = anchorSide;
  }

  /**
   * Used to synchronize to a region's edge.
   */
  public RelativeOffset(Region anchor, int anchorSide) {
    this(Integer.MAX_VALUE, anchor, anchorSide, 0);
  }

  void reset() {
    resolvedValue = Integer.MAX_VALUE;
  }

  /**
   * Read side, anchor index and adjustment from the specified String, which must match the pattern
   * = {TOP|RIGHT|BOTTOM|LEFT} @ {Id} { + | - } {offset}
   * Nothing is changed if it does not match.
   *
   * @param description Anchor to parse.
   */
  public void parse(String description) {
    Matcher m = AnchorPoint.anchorPattern.matcher(description);
    if (!m.matches() || m.groupCount() < 3) {
      return;
    }
    String sMatch = m.group(1);
    anchorSide = 0;
    // The side index is the position of the matched name in AnchorPoint.anchorNames, so TOP
    // through LEFT map to 0-3.
    while (anchorSide < AnchorPoint.anchorNames.getLength() && !AnchorPoint.anchorNames.get(anchorSide).equalsIgnoreCase(sMatch)) {
      anchorSide++;
    }
    anchorIndex = Integer.parseInt(m.group(2));
    // With the shared pattern groupCount is 4, so for =TOP@3-5 anchorIndex becomes 3 and adjust
    // becomes -5.
    if (m.groupCount() >= 4) {
      adjust = Integer.parseInt(m.group(4));
      if (adjust != 0 && "-".equals(m.group(3))) {
        adjust = -adjust;
      }
    }
  }

  @Override
  public int resolve(LayoutLookup layout) {
    // Once found, the anchor is kept, so a later lookup returning a different region does not move
    // this offset.
    if (anchor == null) {
      anchor = layout.layoutFor(anchorIndex);
    }
    if (anchor != null) {
      resolvedValue = anchor.get(anchorSide);
      // Recalculate offset
      if (resolvedValue != Integer.MAX_VALUE) {
        resolvedValue += adjust;
      }
      return resolvedValue;
    }
    return Integer.MAX_VALUE; // Not ready yet
  }
}
