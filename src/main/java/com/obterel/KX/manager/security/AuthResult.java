/*
 * Outcome of an authentication: the result code and, on success, the id of the session opened.
 */
package com.obterel.KX.manager.security;

import com.obterel.KX.manager.main.ResultCode;

public class AuthResult {
	private final ResultCode rc;
	private final String sessionId;

	public AuthResult(ResultCode rc, String sessionId) {
		this.rc = rc;
		this.sessionId = sessionId;
	}

	public ResultCode getRc() {
		return rc;
	}

	public String getSessionId() {
		return sessionId;
	}
}
