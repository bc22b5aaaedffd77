/*
 * Plain snapshot of a ManagedSession used for listings and for rebuilding sessions through
 * ManagedSession(SessionInfo, User). User fields stay null when the session has no resolvable
 * login user.
 */
package com.obterel.KX.manager.session;

import com.obterel.KX.manager.devices.AlertFactory;

import app.user.User;
import account.UserRole;

public class SessionInfo {
    public int                     handle;
	public String                  id;
	public String                  userid;
    public String                  username;
	public String                  role;
	public String                  sessionType;
	public String                  sourceAddr;
	public String                  devName;
	public int                     maxInactiveInterval;
	public long                    created;
	public long                    lastAccessed;
	public String[]                associatedRxIds;
	
	public SessionInfo() {
	}
	/**
	 * With isBrief true the masked id is replaced by the full cluster id, so brief entries carry
	 * the raw id.
	 */
	public SessionInfo(ManagedSession  session, boolean isBrief) {
	    this(session);
	    if (isBrief)
	    	id = session.getClusterId();
	}
	public SessionInfo(ManagedSession session) {
		id = session.getMaskedId();
		handle = session.getHandle();
		User  user = session.getLoginUser();

		if (user != null) {
			userid= user.getId();
			username = user.getName();
			role = UserRole.getRoleName(user.getRole());
		}
		sessionType = session.getConnectionMethod(); 
		sourceAddr = session.getSourceAddr();
		devName    = session.getDevName();
		try { // Session might have been timed out
			maxInactiveInterval = session.getMaxInactiveInterval();
		} catch (Exception e) {
			// Zero marks an interval that could not be read.
			maxInactiveInterval = 0;
		}
		lastAccessed = session.getAccessed();
		try { // Session might have been timed out
			created = session.getCreationTime();
		} catch (Exception e) {
			// Zero marks a creation time that could not be read.
			created = 0;
		}
		associatedRxIds = AlertFactory.getAssociatedRxIds(session);
	}
	public SessionInfo(SessionInfo sessionInfo) {
		this.handle = sessionInfo.handle; 
		this.id = sessionInfo.id;
		this.userid = sessionInfo.userid;
		this.username = sessionInfo.username;
		this.role = sessionInfo.role;
		this.sessionType = sessionInfo.sessionType;
		this.sourceAddr = sessionInfo.sourceAddr;
		this.devName = sessionInfo.devName;
		this.maxInactiveInterval = sessionInfo.maxInactiveInterval;
		this.created = sessionInfo.created;
		this.lastAccessed = sessionInfo.lastAccessed;
		// The associatedRxIds array is shared with the source, not copied.
		this.associatedRxIds = sessionInfo.associatedRxIds;
	}
}
