/*
 * Extends Jetty's hash session manager so that every session it holds is a ManagedSession, whether
 * Jetty makes it for an incoming request or the code makes it directly for a login or a default
 * session. Once doStart has registered the instance on the shared event bus, the two onEvent
 * handlers and the kill methods turn bus notifications and admin requests into session shutdowns.
 * Every shutdown goes through killSession, which queues a session event, pauses, then invalidates.
 * The query methods copy the live session map into filtered arrays or handle-sorted SessionInfo
 * lists, and count sessions by authentication method.
 */
package com.obterel.KX.manager.session;

import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.main.ErrorCode;
import com.obterel.KX.manager.main.ServiceLocator;
import com.obterel.KX.manager.main.SessionStats;
import com.google.common.eventbus.Subscribe;

import app.user.User;

import app.event.EventManager;
import app.event.ReceiverEvent;
import app.event.SessionEvent;
import app.event.UserEvent2;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.security.authentication.SessionAuthentication;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.server.session.AbstractSession;
import org.eclipse.jetty.server.session.HashSessionManager;

public class KxSessionManager extends HashSessionManager {
	/**
	 * Interval applied by createSession when the caller passes -1.
	 */
	static final int                 DEFAULT_MAX_INACTIVE = 1800;  // seconds
	/**
	 * Static and assigned only in doStart, so killSession, killAllSessions and every other path
	 * that enqueues events needs the manager to have been started first.
	 */
	private static  EventManager eventBus = null;
	@Override
	public void doStart() throws Exception {	    
		super.doStart();
		eventBus = ServiceLocator.getMessageBus();
		// Registration lets the @Subscribe methods below receive UserEvent2 and ReceiverEvent
		// notifications.
		eventBus.register(this);
	}
	/**
	 * Builds a request-less ManagedSession and adds it to the session map so the lookup and kill
	 * methods can find it; -1 selects DEFAULT_MAX_INACTIVE, and any other value, zero included, is
	 * passed through unchanged.
	 */
	private ManagedSession createSession(int maxInactiveInterval) {
		ManagedSession  cachedSession = new ManagedSession(this);
	
		if (maxInactiveInterval == -1) 
			maxInactiveInterval = DEFAULT_MAX_INACTIVE; // in seconds	
		cachedSession.setMaxInactiveInterval(maxInactiveInterval);
		addSession(cachedSession, true);
		return(cachedSession);
	}
	public ManagedSession createDefaultSession() {
		return(createSession(-1));
	}
	/**
	 * The user must be non-null, since both its name and setLoginUser dereference it.
	 */
	public ManagedSession createLoginSession(User user, String authMethod, String remoteAddr, int maxInactiveInterval) {
	    ManagedSession  cachedSession = createSession(maxInactiveInterval);	
		UserIdentity   userIdentity = cachedSession.createUserIdentity(user.getName());
		
		// Stored under the key that ManagedSession.getAuth reads back; authMethod becomes the
		// session's connection method, which the type checks and getConnectionCounts compare
		// against.
		cachedSession.setAttribute("org.eclipse.jetty.security.UserIdentity", 
		    new SessionAuthentication(authMethod, userIdentity, null));
		cachedSession.setSourceAddr(remoteAddr);
		// Besides holding the user, this records the session id on the user;
		// ManagedSession.doInvalidate removes it again.
		cachedSession.setLoginUser(user);    			
		return(cachedSession);
	}
	@Override
	protected AbstractSession newSession(HttpServletRequest request) {
		ManagedSession  cachedSession = new ManagedSession(this, request);
		String          remoteAddr = request.getRemoteAddr();

		cachedSession.setSourceAddr(remoteAddr);		
		return(cachedSession);
	}
	public ManagedSession[] getActiveSessions() {
		return(findActiveSessions(true));
	}
	/**
	 * Unlike getSessionInfos, this includes valid non-scheduler sessions that have no
	 * authentication, and each entry carries the cluster id instead of the masked one because
	 * isBrief is true.
	 */
	public SessionInfo[] getSortedSessionInfos() {
		ManagedSession[]   sessions = findActiveSessions(false);
		SessionInfo[]      sortedSessionsInfo = new SessionInfo[sessions.length];
		int                sortedIndex = 0;
		
		for (ManagedSession session : sessions) {
			SessionInfo   sessionInfo = new SessionInfo(session, true);
			int           j = 0;
			
			// Insertion sort by handle. For arrival order 5, 2, 7: 5 goes to slot 0; 2 is less
			// than 5, so 5 shifts right and 2 takes slot 0; 7 passes both and lands in slot 2.
			// Equal handles keep arrival order because the comparison is strict.
			for (; j < sortedIndex; j++) {
				if (sessionInfo.handle < sortedSessionsInfo[j].handle) {
					for (int k = sortedIndex; k > j; k--)
						sortedSessionsInfo[k] = sortedSessionsInfo[k-1];
					break;
				}
			}
			sortedSessionsInfo[j] = sessionInfo;			
			sortedIndex++;
		}
		return(sortedSessionsInfo);
	}
	/**
	 * Snapshots valid, non-scheduler sessions; with webCliOnly set, sessions without a
	 * SessionAuthentication are also dropped.
	 */
	private ManagedSession[] findActiveSessions(boolean webCliOnly) {
		Collection<?>       sessions = _sessions.values();
		ManagedSession[]    managedSessions = new ManagedSession[sessions.size()];
		int                 index = 0;
		
		// The loop also stops once the filled count reaches the manager's reported session count,
		// which caps the result size.
		for (Iterator<?> iter = sessions.iterator(); iter.hasNext() && index < getSessions();) {
			ManagedSession   session = (ManagedSession) iter.next();		
			
			if (session.isValid() && 
				!session.isSchedulerSession() && (!webCliOnly || session.getAuth() != null))
				managedSessions[index++] = session;
		}
		// Trims the array, which was sized for every stored session, down to the entries actually
		// kept.
		return(Arrays.copyOf(managedSessions,index));
	}
	public SessionInfo[] getSessionInfos() {
		return(getSessionInfos(false));
	}
	public SessionInfo[] getSessionInfos(boolean isBrief) {
		return(getSessionInfos(null, isBrief));
	}
	// Replaces any session having the same cluster id with the given session
	public AbstractSession replaceSession(ManagedSession session) {
		String          sessionId = session.getClusterId();
		AbstractSession currentSession = getSession(sessionId);
	
		if (currentSession != null) // Remove current session to avoid duplicate sessions
			 removeSession(sessionId);
		addSession(session, true);
		// Marking the new session SUCCESS is what later lets ManagedSession.doInvalidate enqueue
		// its logout UserEvent; the displaced session, or null, is returned.
		ManagedSession.setLoginErrorCode(session, ErrorCode.SUCCESS);
		return(currentSession);
	}
	public SessionInfo[] getSessionInfos(String loginUser) {
		return(getSessionInfos(loginUser, false));
	}
	/**
	 * Takes only authenticated sessions. When loginUser is non-null it is still ignored, because
	 * every active session is listed. Sorting matches getSortedSessionInfos: ascending handle,
	 * ties in arrival order. When isBrief is false, ids stay masked.
	 */
	public SessionInfo[] getSessionInfos(String loginUser, boolean isBrief) {
		ManagedSession[]   sessions = getActiveSessions();
		SessionInfo[]      sessionsInfo = new SessionInfo[sessions.length];
		int                sortedIndex = 0;
		
		for (ManagedSession session : sessions) {
			SessionInfo   sessionInfo = new SessionInfo(session, isBrief);
			int           j = 0;
			
			for (; j < sortedIndex; j++) {
				if (sessionInfo.handle >= (sessionsInfo[j].handle))
				   continue;
				for (int k = sortedIndex; k > j; k--)
					sessionsInfo[k] = sessionsInfo[k-1];
				break;
			}
			sessionsInfo[j] = sessionInfo;			
			sortedIndex++;
		}
		return(sessionsInfo);
	}	
	/**
	 * Queues event 1058 for the session, then invalidates it on the calling thread. The event is
	 * queued before invalidation, so handlers see it while the session is still valid.
	 */
	public void killSession(ManagedSession session) {
		eventBus.enqueue(new SessionEvent(1058, session));
		try {
			// Each kill blocks the caller for about half a second, so killing 10 sessions takes at
			// least 5 seconds.
			Thread.sleep(500);
		} catch(Exception e) {
			e.printStackTrace();
		}
		session.invalidate();
	}
	/**
	 * Ids that match no active session are skipped silently. The caller's own session is never
	 * killed; if it appears, the result becomes SELF_SESSION_NOT_KILLED while the other listed
	 * sessions are still killed.
	 */
	public ErrorCode killSessionsByIds(String currSessId, String[] sessionIds) {
		ManagedSession[]  sessions = getActiveSessions();
		ErrorCode         status = ErrorCode.SUCCESS;
		
		for (String sessionId : sessionIds) {
			for (ManagedSession session : sessions) {
				if (session.getId().equals(sessionId)) {
					if (session.getId().equals(currSessId))
						status = ErrorCode.SELF_SESSION_NOT_KILLED;
					else
						killSession(session);
					break;
				}
			}
		}
		return(status);
	}
	/**
	 * Works like killSessionsByIds but matches on handle, and it tags each victim with the
	 * caller's username before killing it.
	 */
	public ErrorCode killSessionsByHandles(String currSessId, int[] handles) {
		ManagedSession[]  sessions = getActiveSessions();
		ErrorCode         status = ErrorCode.SUCCESS;
				
		for (int handle : handles) {
			for (ManagedSession session : sessions) {
				if (handle == session.getHandle()) {
					if (session.getId().equals(currSessId))
						status = ErrorCode.SELF_SESSION_NOT_KILLED;
					else {
						// Resolves to null when currSessId names no stored session.
						session.setKillerName(getUsernameBySessionId(currSessId));
						killSession(session);
					}
					break;
				}
			}
		}
		return(status);
	}

	/**
	 * Warns every active session with event 20536, which carries the status, and returns at once;
	 * invalidation happens 5 seconds later. FAIL is returned only if queuing or scheduling throws.
	 */
	public ErrorCode killAllSessions(int status) {
		try {
			ManagedSession[]  sessions = getActiveSessions();
			
			for (ManagedSession session : sessions) 
				eventBus.enqueue(new SessionEvent(20536, session, status));

			System.err.println("Database is unavailable right now, and all sessions will be killed in 5 seconds.");
			ServiceLocator.scheduleTask(() -> {
				// The session list is re-read when the task runs, so sessions that ended during
				// the delay are skipped and sessions created during it are also invalidated.
				ManagedSession[]  remainingSessions = getActiveSessions();
				
				for (ManagedSession session : remainingSessions) // Invalidate all remaining sessions
				 	session.invalidate();
			}, 5000); 
			return(ErrorCode.SUCCESS);
		} catch( Exception e) {
			e.printStackTrace();
			return(ErrorCode.FAIL);
		}
	}
	/**
	 * Only event type 8194 is acted on. Every active session whose login user has the event user's
	 * id is killed, one half-second pause per session.
	 */
	@Subscribe public void onEvent(UserEvent2 event) {
		if (event.getEventType() != 8194)
			return;
		else {
			ManagedSession[]  sessions = getActiveSessions();
			String            blockedUserId = event.getUser().getId();
			
			if (blockedUserId != null) {
				for (ManagedSession session : sessions) {
					User  sessUser = session.getLoginUser();
					
					if (sessUser != null && sessUser.getId().equals(blockedUserId))
						killSession(session);
				}
			}
		}
	}
	/**
	 * A null userId returns null rather than an empty array; otherwise the result holds only the
	 * sessions whose login user id matches.
	 */
	public ManagedSession[] getSessionsByUserId(String userId) {
		if (userId == null) return null;
		
		ManagedSession[]  sessions = getActiveSessions();
		ManagedSession[]  userSessions = new ManagedSession[sessions.length];
		int               k = 0;
		
		for (int i = 0; i < sessions.length; i++) {
			User userObj = sessions[i].getLoginUser();
			
			if (userObj != null && userObj.getId().equals(userId)) {
				userSessions[k] = sessions[i];
				k++;
			}
		}
		return(Arrays.copyOf(userSessions,k));
	}
	/**
	 * Direct map lookup by id, with no validity check, unlike findSessionById.
	 */
	public String getUsernameBySessionId(String sessionId) {
		ManagedSession  session = (ManagedSession) getSession(sessionId);
		
		if (session != null)
			return(session.getUsername());
		else 
			return(null);
	}
	/**
	 * A null id short-circuits to null before any lookup.
	 */
	public String getUserIdBySessionId(String sessionId) {
		if (sessionId != null) {
			ManagedSession  session = (ManagedSession) getSession(sessionId);		
			if (session != null)
				return(session.getUserId());
		}
		return (null);
	}
	public User getLoginUserBySessionId(String sessionId) {
		ManagedSession  session = (ManagedSession) getSession(sessionId);
		
		if (session != null)
			return(session.getLoginUser());
		else 
			return(null);
	}
	/**
	 * Counts valid, non-scheduler, authenticated sessions by auth method: FORM goes to web, OSD to
	 * osd, CLI to cli and Viewer to txi. Other methods such as APP or SERVER are not counted.
	 */
	public SessionStats getConnectionCounts() {
		SessionStats   stats = new SessionStats();
		String         webType = ManagedSession.SESSIONTYPE_WEB;
		String         osdType = ManagedSession.SESSIONTYPE_OSD;
		
		stats.cli = stats.web = stats.osd = stats.txi = 0;
		for (Iterator<?> iter = _sessions.values().iterator(); iter.hasNext();) {
			ManagedSession    session = (ManagedSession) iter.next();
			if (session.isValid() && !session.isSchedulerSession()) {
				SessionAuthentication   auth = session.getAuth();				
				if (auth == null) continue;				
				String ctype = auth.getAuthMethod();
				if (ctype == null) continue;
				if ((ctype.equals(webType))) {
					stats.web++;
				} else if ((ctype.equals(osdType))) {
					stats.osd++;
				} else if ((ctype.equals("CLI"))) {
					stats.cli++;
				} else if ((ctype.equals("Viewer"))) {
					stats.txi++;
				}
			}
		}
		return(stats);
	}
	/**
	 * Linear scan that returns a match only while the session is valid; scheduler and
	 * unauthenticated sessions can still be returned.
	 */
	public ManagedSession findSessionById(String sessionId) {
		for (Iterator<?> iter = _sessions.values().iterator(); iter.hasNext();) {
			ManagedSession  session = (ManagedSession)iter.next();
			if (session.isValid() && session.getId().equals(sessionId))
				return(session);
		}
		return(null);
	}
	/**
	 * Kills every authenticated session, the caller's included, and returns how many were killed.
	 */
	public int killAllActiveSessions() {
		ManagedSession[] sessions = getActiveSessions();
		int              sessionCount = 0;
		
		for (ManagedSession session : sessions) {
			killSession(session);
			sessionCount++;
		}
		return(sessionCount);
	}
	/**
	 * Keeps FORM sessions and kills the rest of the authenticated ones.
	 */
	public int killNonWebSessions() {
		ManagedSession[] sessions = getActiveSessions();
		int              sessionCount = 0;
		
		for (ManagedSession session : sessions) {
			if (!session.isWebSession()) {
				killSession(session);
				sessionCount++;
			}
		}
		return(sessionCount);
	}
	/**
	 * Address matching ignores case. Only sessions whose auth method is exactly CLI are killed;
	 * matches without auth, without a method or with another method are logged and skipped.
	 */
	public void removeCliSessionsByAddr(String addr) {
		ManagedSession[] sessions = getActiveSessions();
		
		for (ManagedSession session : sessions) {
			String   sessionAddr = session.getSourceAddr();
			if (sessionAddr != null && sessionAddr.equalsIgnoreCase(addr)) {
				SessionAuthentication   sessionAuth = session.getAuth();
				if (sessionAuth == null) {
					System.err.println("removeCLISessionByAddr ID:"+session.getId()+" getAuth()==null");
					continue;
				}
				String    sessionAuthMethod = sessionAuth.getAuthMethod();
				if (sessionAuthMethod == null) {
					System.err.println("removeCLISessionByAddr ID:"+session.getId()+" getAuthMethod()==null");
					continue;
				}
				if (!sessionAuthMethod.equals("CLI")) {
					System.err.println("removeCLISessionByAddr ID:"+session.getId()+" getAuthMethod() != CLI");
					continue;
				}
				System.err.println("removeCLISessionByAddr ID:"+session.getId()+" addr:"+addr+"  removed!!!");
				killSession(session);
			}	
		}
	}
	@Subscribe
	public void onEvent(ReceiverEvent event) {
		int    eventID = event.getEventType();
		switch(eventID) {
		// Type 270 with a DeviceBase2 entity kills the CLI sessions coming from that device's IP;
		// every other type is ignored.
		case 270:  {
			DeviceBase2  device = (DeviceBase2)event.getEntity();
			if (device != null) {
				System.err.println(" KESessionManager >>>>>>>>>> onEvent RXEvent type=0x"+Integer.toHexString(eventID));
				removeCliSessionsByAddr(device.getIpStr());
			}
		}}
	}
}
