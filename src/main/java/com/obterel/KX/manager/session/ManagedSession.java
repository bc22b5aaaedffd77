/*
 * Jetty hashed session extended with the details the manager and its listings need: a per-process
 * handle, a source address, a device name, the name of whoever killed it, and a cached login User
 * with its SessionAuthentication. The auth method stored in the Jetty UserIdentity attribute
 * decides the session type, and the isXxxSession checks and the manager's counters read it through
 * getConnectionMethod. Lifecycle overrides queue session and user events on the shared bus when a
 * session times out or is invalidated. A constructor that takes stored fields, or a SessionInfo,
 * rebuilds a session as an already authenticated one.
 */
package com.obterel.KX.manager.session;

import com.obterel.KX.manager.main.ErrorCode;
import com.obterel.KX.manager.main.ServiceLocator;
import app.daemon.DummyHttpRequest;
import com.obterel.KX.manager.security.SecurityContext;

import app.user.User;
import account.UserRole;

import app.event.SessionEvent;
import app.event.UserEvent;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.MappedLoginService;
import org.eclipse.jetty.security.authentication.SessionAuthentication;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.server.session.HashSessionManager;
import org.eclipse.jetty.server.session.HashedSession;
import org.eclipse.jetty.util.security.Credential;

/**
 * These bean properties are left out when Jackson serializes a session.
 */
@JsonIgnoreProperties(
		value={"attributeNames", "servletContext", "session", "sessionContext"}
		)
public class ManagedSession extends HashedSession {
    private static final String   securedAttribute = "org.eclipse.jetty.security.sessionKnownOnlytoAuthenticated";
	public static final int       SESSION_KILLED  = 1;
    public static final int       SESSION_TIMEOUT = 2;
	public static final String    SESSION_LOGIN_ERROR_ATTR = "org.eclipse.jetty.security.sessionLoginError";
    
    public static final String    SESSIONTYPE_WEB = "FORM";
    public static final String    SESSIONTYPE_SCHD = "SCHEDULE";
    public static final String    SESSIONTYPE_OSD = "OSD";
    public static final String    SESSIONTYPE_SDK = "CLI";
    public static final String    SESSIONTYPE_APP = "APP";
    public static final String    SESSIONTYPE_SERVER = "SERVER";
	public static final String    SESSIONTYPE_TXI = "Viewer";

	// Shared counter that the two manager-facing constructors read and advance, so their handles
	// start at 1 and increase; the restoring constructors take a stored handle instead and leave
	// the counter alone.
	private static int                     nextHandle = 1;
	private int                            handle;
	private String                         username;
	private User                           loginUser;
	private SessionAuthentication          auth;
	private String                         sourceAddr;
	private String                         devName;
	private String                         killerName;
	private IdentityService                identityService = new DefaultIdentityService();
	// Jetty keeps the id it picks for a new session on the request and gives it again to the next
	// session made with that request, so ManagedSession(HashSessionManager) takes a new request each
	// time rather than this shared one.
	static final HttpServletRequest dummyRequest = new DummyHttpRequest();
	
	// Keeps the last four characters and stars out the rest, for example "ABCDEFGH" gives
	// "****EFGH". A null id becomes an empty string.
	public static String maskId(String id) {
	    final String mask = "********************************";
	    String maskedId;
	    
	    if (id == null)
	        maskedId = "";
		else {
			int endPos = id.length()-4;
			maskedId = mask.substring(0,endPos)+id.substring(endPos);
		}
	    return(maskedId);
	}
	//Retrieves the user login error code as an integer.
	@JsonIgnore public static Integer getLoginErrorCode(HttpSession session) {
		return((Integer)session.getAttribute(SESSION_LOGIN_ERROR_ATTR));
	}
	@JsonIgnore public static void setLoginErrorCode(HttpSession session, ErrorCode loginError) {
		session.setAttribute(SESSION_LOGIN_ERROR_ATTR, loginError.getValue());
	}	
	public String getMaskedId() {
		return(maskId(getId()));
	}
	// An empty killer name is reported as "System".
	public String getKillerName(){
		if(!killerName.equals(""))
			return (killerName);
		else
			return("System");
	}
	public void setKillerName(String killer){
		killerName = killer;
	}
	ManagedSession(HashSessionManager manager, HttpServletRequest request) {
		super(manager, request);
		synchronized (ManagedSession.class) { handle = nextHandle++; }
		setKillerName("System");
	}
	public ManagedSession(HashSessionManager manager) {
		super(manager, new DummyHttpRequest());
		synchronized (ManagedSession.class) { handle = nextHandle++; }
		setKillerName("System");
	}
	// Rebuilds a session from stored fields. It is marked secured, and sessionType becomes the
	// auth method of a freshly built UserIdentity, so the type checks and listings treat it as
	// authenticated.
	public ManagedSession(long created, long accessed, String sessionId, int handle, 
		                  String userName, String ipAddr, String sessionType, int maxInactiveInterval,String devName) {
		super(ServiceLocator.getSessionManager(),created,accessed,sessionId);
		this.handle = handle;
		setUsername(userName);
		setSourceAddr(ipAddr);
		setMaxInactiveInterval(maxInactiveInterval);
		markSecured();
		setKillerName("System");
		setDevName(devName);
		SecurityContext securityContext = (SecurityContext) ServiceLocator.getLoginService();
		UserIdentity   userIdentity = createUserIdentity(userName);

		setAttribute("org.eclipse.jetty.security.UserIdentity", 
			new SessionAuthentication(sessionType, userIdentity, null));
	}
	// Builds a read-only Subject whose principal carries an empty credential, then wraps it in an
	// identity with no roles.
	public UserIdentity createUserIdentity(String user) {
		Credential                     credential = Credential.getCredential("");
		MappedLoginService.KnownUser   knownUser = new MappedLoginService.KnownUser(user, credential);	   
		Subject                        subject = new Subject();

		subject.getPrincipals().add(knownUser);
		subject.getPrivateCredentials().add(credential);	    
		subject.setReadOnly();
		
		return(identityService.newUserIdentity(subject, knownUser, IdentityService.NO_ROLES));
	}
	@Override 
	protected void doInvalidate() {
		User    user = getLoginUser();

		if (user != null) {
			String username = user.getName();
			String devName  = getDevName();

			// Undoes the addSessionId made in setLoginUser.
			user.removeSessionId(getId());
			try {
				if (getLoginErrorCode(this).intValue() == ErrorCode.SUCCESS.getValue())
					ServiceLocator.getMessageBus().enqueue(new UserEvent(1028, username, devName));
			} catch( Exception e) {
			} 
		}
		super.doInvalidate();
	}
	// Any user passed here is attached after the field-based rebuild and also gets this session id
	// added.
	public ManagedSession(SessionInfo sessionInfo, User user) {
		this(sessionInfo.created,  sessionInfo.lastAccessed, 
			 sessionInfo.id,       sessionInfo.handle, 
			 sessionInfo.username, sessionInfo.sourceAddr, 
			 sessionInfo.sessionType, sessionInfo.maxInactiveInterval,sessionInfo.devName);
		setLoginUser(user);
		setKillerName("System");
	}
	@Override
    protected void timeout() {
		// SessionEvent 1059 is queued only for authenticated sessions, before Jetty's own timeout
		// handling runs.
		if (getAuth() != null)
		    ServiceLocator.getMessageBus().enqueue(new SessionEvent(1059, this));
    	super.timeout();
    }
	@Override
    public boolean access(long time) {
		boolean accessed = super.access(time);
		return(accessed);	
	}
	public void markSecured() {
		setAttribute(securedAttribute, Boolean.TRUE);
	}
	public boolean isSecured() {
		Boolean   marked = (Boolean)getAttribute(securedAttribute);
		
		if (marked != null)
			return(marked.equals(Boolean.TRUE));
		else
			return(false);
	}	
	@Override
    public void setMaxInactiveInterval(int secs) {
		super.setMaxInactiveInterval(secs);
		// Touching restarts the idle clock, so the new interval counts from the moment it is set.
		touch();
    }
	public void touch() {
		access(System.currentTimeMillis());
	}
	public boolean isAdmin() {
		if (getLoginUser() != null)
			return(UserRole.isAdminRole(loginUser.getRole()));
		else		
		    return(false);
	}
	// The first non-null value read is cached, so later changes to the attribute are not seen.
	public SessionAuthentication getAuth() {
		if (auth == null)
			auth = (SessionAuthentication) getAttribute("org.eclipse.jetty.security.UserIdentity");
		return(auth);
	}
	public void setUsername(String userName) {
		this.username = userName;
	}
	public String getUsername() {
		// When authenticated, the principal name overwrites any username set earlier.
		SessionAuthentication   auth = getAuth();
		
	    if (auth != null)
	        this.username = auth.getUserIdentity().getUserPrincipal().getName();
		return(username);
	}
	// Looks the user up by username the first time and caches it once found; a lookup that finds
	// nothing is repeated on the next call.
	public User getLoginUser() {
		if (loginUser == null && getUsername() != null) 
		    this.loginUser = ServiceLocator.getUserRegistry().getUserByName(username);
		return(loginUser);
	}
	// Returns -1 when no login user can be resolved.
	public int getUserType() {
		if (getLoginUser() != null)
			return(loginUser.getRole());
		else
			return(-1);
	}
	public String getUserId() {
		if (getLoginUser() != null)
			return(loginUser.getId());
		else
			return(null);
	}	
	// Returns an empty string rather than null, so all the isXxxSession checks are false for
	// unauthenticated sessions.
	public String getConnectionMethod() {
		SessionAuthentication   auth = getAuth();
		
		if (auth != null)
			return(auth.getAuthMethod());
		else
			return("");
	}
	// The user must be non-null, since its session id list is updated right away.
	public void setLoginUser(User user) {
		loginUser = user;
		user.addSessionId(getId());
	}
	public String getSourceAddr() {
		return(sourceAddr);
	}
	public void setSourceAddr(String sourceAddr) {
		this.sourceAddr = sourceAddr;
	}
	public String getDevName() {
		return(devName);
	}
	public void setDevName(String devName) {
	    this.devName = devName;
	}
	public int getHandle() {
		return(handle);
	}
	@JsonIgnore public boolean isWebSession() {
		return(getConnectionMethod().equals(SESSIONTYPE_WEB));
	}
	@JsonIgnore public boolean isOsdSession() {
		return(getConnectionMethod().equals(SESSIONTYPE_OSD));
	}
	@JsonIgnore public boolean isSdkSession() {
		// Both CLI and Viewer sessions count as SDK sessions.
		return(getConnectionMethod().equals(SESSIONTYPE_SDK) ||getConnectionMethod().equals(SESSIONTYPE_TXI));
	}
	@JsonIgnore public boolean isSchedulerSession() {
		return(getConnectionMethod().equals(SESSIONTYPE_SCHD));
	}
	@JsonIgnore public boolean isAppSession() {
		return(getConnectionMethod().equals(SESSIONTYPE_APP));
	}

	@JsonIgnore public String[] getAssociatedRxIds() {
		return(null);
	}			
	// True only when this session is valid, has the same connection method as the other one, and
	// was created strictly later.
	@JsonIgnore public boolean isNewerThanSameType(ManagedSession session) {
		return( isValid() && getConnectionMethod().equals(session.getConnectionMethod()) &&
				getCreationTime() > session.getCreationTime());
	}	
}
