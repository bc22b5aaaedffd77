/*
 * A target group: a DeviceGroup whose members are target ids. Adds no behavior of its own; both
 * constructors pass straight through to DeviceGroup.
 */
package com.obterel.KX.manager.devices;

public class DeviceRecord extends DeviceGroup
{

  public DeviceRecord(String groupId, String groupName, String memo, String devKtype,
      String[] memberIds, String[] memberNames)
  {
    super(groupId, groupName, memo, devKtype, memberIds, memberNames);
  }

  public DeviceRecord()
  {
    super();
  }
}
