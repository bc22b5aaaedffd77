/*
 * An OSD session of a receiver rebuilt from its SessionInfo after a restart. Unlike
 * ManagedSession(SessionInfo, User) it accepts a user that no longer exists (null): the session
 * is restored without a login user, which getLoginUser then looks up by name.
 */
package com.obterel.KX.manager.session;

import app.user.User;

public class OsdSession extends ManagedSession {
	public OsdSession(SessionInfo info, User user) {
		super(info.created, info.lastAccessed, info.id, info.handle, info.username, info.sourceAddr,
				info.sessionType, info.maxInactiveInterval, info.devName);
		if (user != null)
			setLoginUser(user);
	}
}
