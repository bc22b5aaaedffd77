/*
 * Status codes of the session layer; each has the value of the ResultCode of the same name.
 */
package com.obterel.KX.manager.main;

public enum ErrorCode {
	SUCCESS(ResultCode.SUCCESS), FAIL(ResultCode.FAIL), SYSTEM_UNAVAILABLE(ResultCode.SYSTEM_UNAVAILABLE),
	DEVICE_NOT_FOUND(ResultCode.DEVICE_NOT_FOUND), SELF_SESSION_NOT_KILLED(ResultCode.OPERATION_NOT_ALLOWED);

	private final ResultCode resultCode;

	ErrorCode(ResultCode resultCode) {
		this.resultCode = resultCode;
	}

	public int getValue() {
		return resultCode.getValue();
	}

	public ResultCode getResultCode() {
		return resultCode;
	}
}
