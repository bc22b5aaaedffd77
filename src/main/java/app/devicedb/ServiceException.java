/*
 * Failure of a data-store operation, carrying the ResultCode that callers pass on.
 */
package app.devicedb;

import com.obterel.KX.manager.main.ErrorCode;
import com.obterel.KX.manager.main.ResultCode;

public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;
	private final ResultCode resultCode;

	public ServiceException(ResultCode resultCode) {
		super(resultCode.name());
		this.resultCode = resultCode;
	}

	public ServiceException(ResultCode resultCode, String message) {
		super(message);
		this.resultCode = resultCode;
	}

	public ServiceException(ErrorCode errorCode) {
		this(errorCode.getResultCode());
	}

	public ResultCode getResultCode() {
		return resultCode;
	}
}
