/*
 * Pairs a device with a monitor index and the layout and grouping it appears in. From that state
 * it derives two things: a label of the form name@layout-suffix, and an OperationSet whose connect
 * statement is unkeyed for the default layout or keyed by this target's index for any other
 * layout.
 */
package app.layout;

import com.obterel.KX.manager.devices.AccessMode;
import com.obterel.KX.manager.devices.Device;

import java.util.HashMap;

/**
 * Class to represent a video target, with monitor index.
 */
public class DisplayTarget {
  public int index;
  public Device device;
  public int memberIndex;
  public int groupIndex;
  public int layoutId;
  public String label;
  public Layout layout;
  public Grouping grouping;

  public DisplayTarget(Device device, int index) {
    this.index = index;
    this.device = device;
  }

  @Override
  public String toString() {
    String layoutDescr;
    if (device != null) {
      if (layoutId == Layout.DEFAULT_LAYOUT_ID || layout == null) {
        layoutDescr = "Default-G1"; // TODO localize
      } else {
        layoutDescr = layout.name;
        // Grouping type 1 is shown as a single screen
        if (grouping != null && grouping.groupingType != 1
            && memberIndex != -1) {
          // groupIndex is zero-based, so a device named RX1 in layout Wall with groupIndex 0 is
          // labelled RX1@Wall-G1.
          layoutDescr += "-G" + (groupIndex + 1);
        } else {
          layoutDescr += "-Single"; // TODO localize
        }
      }
      return String.format("%s@%s", device.getName(), layoutDescr);
    }
    return "";
  }

  public OperationSet createOperation(String connectStmt, AccessMode mode, byte modeValue) {
    OperationSet result;
    // The default layout has no per-index map, so the statement goes through the one-argument
    // constructor, which files it under key 1.
    if (this.layoutId == Layout.DEFAULT_LAYOUT_ID) {
      result = new OperationSet(connectStmt);
    } else {
      result = new OperationSet(layoutId);
      result.operationMap = new HashMap<Integer, String[]>();
      result.operationMap.put(index, new String[] { connectStmt });
    }
    return result;
  }

}
