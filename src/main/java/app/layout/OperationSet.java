/*
 * Carries a layout id and a map from member index to connect statements, with text round-tripping
 * through BeanFactory. replaceValue rewrites matching statements in place across all map entries.
 */
package app.layout;

import encoding.BeanFactory;
import encoding.StringUtils2;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A list of operations for devices in a grouping.
 */
public class OperationSet {
  public int layoutId;
  public Layout layout;
  public Map<Integer, String[]> operationMap;

  public OperationSet() {}

  public OperationSet(int layoutId, String connectStmt) {
    this.layoutId = layoutId;
    if (connectStmt != null) {
      operationMap = new HashMap<Integer, String[]>();
      // With no layout index to key by, the single statement is filed under key 1; a null
      // statement leaves operationMap null.
      operationMap.put(1, new String[] { connectStmt });
    }
  }

  public OperationSet(int layoutId) {
    this.layoutId = layoutId;
  }

  public OperationSet(String connectStmt) {
    this(Layout.DEFAULT_LAYOUT_ID, connectStmt);
  }

  public static OperationSet parse(String text) {
    return BeanFactory.deserialize(OperationSet.class, text);
  }


  public String serialize() {
    return BeanFactory.serialize(this);
  }

  /**
   * Replace occurrences of "oldVideoId" with "newVideoId".
   * @param oldVideoId The value to replace.
   * @param newVideoId The replacement value.
   * @return true if a change was made to this object.
   */
  public boolean replaceValue(String oldVideoId, String newVideoId) {
    boolean changed = false;
    Map<Integer, String[]> map = operationMap;
    if (map != null && map.size() > 0) {
      for (String[] values: (Collection<String[]>) map.values()) {
        // Null or empty arrays are skipped. Every matching element is replaced, not just the
        // first, and the arrays themselves are changed, so other holders of them see the new
        // value.
        if (values == null || values.length <= 0) {
          continue;
        }
        for (int i = 0; i < values.length; i++) {
          if (StringUtils2.areEqual(values[i], oldVideoId)) {
            changed = true;
            values[i] = newVideoId;
          }
        }
      }
    }
    return changed;
  }
}
