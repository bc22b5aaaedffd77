/*
 * Adds no behavior of its own; both constructors pass straight through to
 * RedundancyWorkingControl.
 */
package com.obterel.KX.manager.devices;

public class DeviceRecord extends RedundancyWorkingControl
{

  public DeviceRecord(String deviceId, String deviceName, String name, String ip,
      String[] macAddresses, String[] fwVersions)
  {
    super(deviceId, deviceName, name, ip, macAddresses, fwVersions);
  }

  public DeviceRecord()
  {
    super();
  }
}
