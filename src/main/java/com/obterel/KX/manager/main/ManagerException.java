/*
 * Failure of a manager operation, carrying the ResultCode that is reported to the client. It is
 * unchecked: the callers catch it around store and device calls that do not declare it.
 */
package com.obterel.KX.manager.main;

public class ManagerException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final ResultCode resultCode;

	public ManagerException(ResultCode resultCode) {
		super(resultCode.name());
		this.resultCode = resultCode;
	}

	public ManagerException(ResultCode resultCode, String message) {
		super(message);
		this.resultCode = resultCode;
	}

	public ResultCode getResultCode() {
		return resultCode;
	}
}
