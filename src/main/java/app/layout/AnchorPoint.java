/*
 * Parses a cell coordinate description into an Offset. A plain integer becomes a fixed pixel
 * value, and text starting with = is read as an edge of another cell plus an adjustment. The check
 * uses a shared pattern that RelativeOffset also reads.
 */
package app.layout;

import encoding.StringUtils2;
import geometry.ItemList;

import java.util.regex.Pattern;

/**
 * Anchor side names and parsing of offset descriptions.
  */
public class AnchorPoint extends ItemList<String> {
  static ItemList<String> anchorNames = new ItemList<String>(
      "TOP", "RIGHT", "BOTTOM", "LEFT"); //TODO: Localize
  static Pattern anchorPattern;
  static {
    StringBuilder sb = new StringBuilder();
    sb.append("^=(").append(anchorNames.get(0));
    for (int i = 1; i < anchorNames.getLength(); i++) {
      sb.append("|").append(anchorNames.get(i));
    }
    // The pattern accepts text such as =LEFT@2+10 in any letter case: a side name, an id of one to
    // three digits, then a signed adjustment, which is required.
    sb.append(")@([0-9]{1,3})(?:(\\+|\\-)([0-9]+))$");
    // TODO Localize
    anchorPattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
  }

  /**
   * Validate/parse anchor coordinate definition.
   *
   * @param description The anchor description
   * @return The parsed offset, or null if the description is not valid.
   */
  public static Offset parse(String description) {
    if (StringUtils2.isEmpty(description)) {
      return null;
    }
    Offset result = null;
    // Simple number (pixel)
    if (!description.startsWith("=")) {
      try {
        result = new FixedOffset(Integer.parseInt(description));
      } catch (NumberFormatException e) {
        result = null;
      }
    } else {
      try {
        result = new RelativeOffset(description);
      } catch (Exception e) {
        result = null;
      }
    }
    return result;
  }


}
