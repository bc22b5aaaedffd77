/*
 * Exception for device operations that carries a ResultCode by handing it to ManagerException,
 * adding no state of its own.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;

public class DeviceException extends ManagerException {
	private static final long serialVersionUID = 2203037601658349651L;

	public DeviceException(ResultCode resultCode) {
        super(resultCode);
    }
}
