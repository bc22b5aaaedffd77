/*
 * Failure of a data-store operation, carrying the ResultCode that callers pass on. It is a
 * ManagerException, so callers that catch ManagerException also catch store failures.
 */
package app.devicedb;

import com.obterel.KX.manager.main.ErrorCode;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;

public class ServiceException extends ManagerException {
	private static final long serialVersionUID = 1L;

	public ServiceException(ResultCode resultCode) {
		super(resultCode);
	}

	public ServiceException(ResultCode resultCode, String message) {
		super(resultCode, message);
	}

	public ServiceException(ErrorCode errorCode) {
		this(errorCode.getResultCode());
	}
}
