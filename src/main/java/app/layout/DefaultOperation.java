/*
 * A device command that stores member IDs at construction. Its execute returns null without
 * reading those IDs or its arguments, and only subclasses or classes in this package can construct
 * it.
 */
package app.layout;

import com.obterel.KX.manager.devices.AbstractDeviceCommand;
import com.obterel.KX.manager.devices.DeviceProperties;
import com.obterel.KX.manager.devices.DeviceTarget;
import com.obterel.KX.manager.main.ResultCode;

/**
 * Device command holding a list of member IDs; it performs no operation.
 */
public class DefaultOperation extends AbstractDeviceCommand {
  private String[] memberIds;

  protected DefaultOperation(String[] memberIds) {
    this.memberIds = memberIds;
  }

  @Override
  public ResultCode execute(DeviceProperties props,
      DeviceTarget target) {
    return null;
  }

}
