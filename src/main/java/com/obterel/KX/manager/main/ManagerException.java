/*
 * Failure of a manager operation, carrying the ResultCode that is reported to the client.
 */
package com.obterel.KX.manager.main;

public class ManagerException extends Exception {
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
