/*
 * Keeps one status bit set for each of six streams. fromConnStatus maps status codes to single
 * bits, fromBytes takes raw values, and merge and combined OR masks across objects and across
 * streams. normalizeStatus reduces a combined value. getStatuses returns the internal array, so
 * writes to it change the mask.
 */
package com.obterel.KX.manager.devices;

public class StreamStatusMask
{
  public static final int
    STATUS_ACTIVE   = 1, // 0x01
    STATUS_PAUSED   = 2, // 0x02
    STATUS_HOLD     = 4, // 0x04
    STATUS_RECORD   = 8, // 0x08
    STATUS_ERROR    = 1 << 8, // 0x0100
    STATUS_OVERFLOW = 1 << 16; // 0x10000

    private int[] streamStatuses = new int[6];

    public static StreamStatusMask fromConnStatus(ConnStatus other) {
      StreamStatusMask statusMask = new StreamStatusMask();
      byte streamStatus;
      for (int i=0; i<6; i++) {
        streamStatus = other.getStreamStatus(i);
        if (streamStatus != 0) {
          if (streamStatus < 7) {
            // Codes 1 to 6 become one bit each, e.g. code 3 gives 1 << 2 = 4, STATUS_HOLD; codes
            // of 7 or more become STATUS_ERROR, and 0 leaves the slot at 0.
            statusMask.streamStatuses[i] = 1 << (streamStatus-1);
          } else {
            statusMask.streamStatuses[i] = STATUS_ERROR;
          }
        }
      }
      return statusMask;
    }

    public static StreamStatusMask fromBytes(byte[] status) {
      StreamStatusMask streamStatusMask = new StreamStatusMask();
      for (int i=0; i<6; i++) {
        // status needs at least six bytes; each byte is sign-extended into its slot.
        streamStatusMask.streamStatuses[i] = (int)status[i];
      }
      return streamStatusMask;
    }

    public void clear() {
      for (int i=0; i<6; i++) {
        streamStatuses[i] = 0;
      }
    }

    public int getStatus(int i) {
      // A negative index reads as 0; an index of 6 or more throws.
      return i>=0 ? streamStatuses[i] : 0;
    }

    public int[] getStatuses() {
      return streamStatuses;
    }

    public void merge(StreamStatusMask other) {
      for (int i=0; i<6; i++) {
        streamStatuses[i] |= other.streamStatuses[i];
      }
    }

    public int combined() {
      int r = 0;
      for (int i=0; i<6; i++) {
        r |= streamStatuses[i];
      }
      return r;
    }

    // STATUS_RECORD combined with any other bit collapses to STATUS_OVERFLOW
    public static int normalizeStatus(int status) {
      // Examples: 8 stays 8, 3 stays 3, and 9 (record plus active) becomes 0x10000.
      return (status & STATUS_RECORD) == 0 || status == STATUS_RECORD ? status : STATUS_OVERFLOW;
    }
}
