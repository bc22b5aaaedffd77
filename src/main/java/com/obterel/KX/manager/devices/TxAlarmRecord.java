/*
 * Pairs a device id with its own copy of alarm bytes. The getter never returns null: an empty
 * array before any bytes are set, the stored array after.
 */
package com.obterel.KX.manager.devices;

import common.BaseBean;

public class TxAlarmRecord extends BaseBean
{
  private String deviceId;
  private byte[] txAlarm = null;

  public String getId() { return deviceId; }
  public void setId(String id) { deviceId = id; }

  public byte[] getTxAlarm() { return txAlarm == null ? new byte[0] : txAlarm; }
  /**
   * A null argument leaves the previous bytes in place.
   */
  public void setTxAlarm(byte[] hdrData) {
    if (hdrData == null) return;

    txAlarm = new byte[hdrData.length];
    System.arraycopy(hdrData, 0, txAlarm, 0, hdrData.length);
  }

}
