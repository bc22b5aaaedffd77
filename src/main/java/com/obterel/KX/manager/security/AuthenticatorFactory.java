/*
 * Chooses the authenticator of the web application: the one its configuration names, and form
 * login on LOGIN_PAGE when the application names no method (it has no web.xml login config).
 * Sessions opened by SecurityConfig.login carry a SessionAuthentication, which the form
 * authenticator accepts as logged in.
 */
package com.obterel.KX.manager.security;

import javax.servlet.ServletContext;

import org.eclipse.jetty.security.Authenticator;
import org.eclipse.jetty.security.DefaultAuthenticatorFactory;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.authentication.FormAuthenticator;
import org.eclipse.jetty.server.Server;

public class AuthenticatorFactory extends DefaultAuthenticatorFactory {
	public static final String LOGIN_PAGE = "/login.html";

	@Override
	public Authenticator getAuthenticator(Server server, ServletContext context, Authenticator.AuthConfiguration configuration,
			IdentityService identityService, LoginService loginService) {
		if (configuration.getAuthMethod() == null)
			return new FormAuthenticator(LOGIN_PAGE, LOGIN_PAGE + "?error=1", false);
		return super.getAuthenticator(server, context, configuration, identityService, loginService);
	}
}
