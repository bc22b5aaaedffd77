/*
 * Outcome of a login: result code, session id and the user logged in (null when refused or when
 * the session was resumed rather than opened).
 */
package com.obterel.KX.manager.security;

import app.user.User;

import com.obterel.KX.manager.main.ResultCode;

public class LoginResult extends AuthResult {
	private final User user;

	public LoginResult(ResultCode rc, String sessionId, User user) {
		super(rc, sessionId);
		this.user = user;
	}

	public User getUser() {
		return user;
	}
}
