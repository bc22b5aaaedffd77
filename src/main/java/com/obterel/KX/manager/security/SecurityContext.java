/*
 * The login service of the web server: checks a user name and password against the user registry
 * (through SecurityConfig's password check) and gives the user's identity, whose role is the name
 * of the user's role. An identity stays valid while its account exists and is neither disabled
 * nor locked.
 */
package com.obterel.KX.manager.security;

import account.UserRole;

import app.user.User;

import com.obterel.KX.manager.main.ServerMain;

import javax.security.auth.Subject;

import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.MappedLoginService;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.util.security.Credential;

public class SecurityContext implements LoginService {
	public static final String REALM = "KX Manager";
	private IdentityService identityService = new DefaultIdentityService();

	@Override
	public String getName() {
		return REALM;
	}

	private static User activeUser(String name) {
		User user = ServerMain.getUserRegistry().getUserByName(name);
		return user == null || user.isDisabled() || user.isLocked() ? null : user;
	}

	@Override
	public UserIdentity login(String username, Object credentials) {
		User user = activeUser(username);
		if (user == null || credentials == null
				|| !ServerMain.getSecurityConfig().checkPassword(user, credentials.toString()))
			return null;
		Credential credential = Credential.getCredential(user.getPassword());
		MappedLoginService.KnownUser principal = new MappedLoginService.KnownUser(username, credential);
		Subject subject = new Subject();
		subject.getPrincipals().add(principal);
		subject.getPrivateCredentials().add(credential);
		subject.setReadOnly();
		return identityService.newUserIdentity(subject, principal,
				new String[] { UserRole.getRoleName(user.getRole()) });
	}

	@Override
	public boolean validate(UserIdentity user) {
		return activeUser(user.getUserPrincipal().getName()) != null;
	}

	@Override
	public IdentityService getIdentityService() {
		return identityService;
	}

	@Override
	public void setIdentityService(IdentityService service) {
		identityService = service;
	}

	@Override
	public void logout(UserIdentity user) {
		// Nothing is held per identity; the session ends the login.
	}
}
