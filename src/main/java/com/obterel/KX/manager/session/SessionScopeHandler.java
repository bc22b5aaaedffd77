/*
 * Replaces Jetty's SessionHandler scope step for a request: it installs its own session manager on
 * the request, looks up or recovers the session, and passes the request down the handler chain.
 * Requests whose URI starts with "/cometd/" do not access an existing session, so they neither
 * refresh its timing nor get a refreshed cookie. The finally block completes the sessions this
 * request accessed or created, restores the earlier manager and session, and removes the
 * form-login URI attribute.
 */
package com.obterel.KX.manager.session;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SessionManager;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class SessionScopeHandler extends SessionHandler {
    
	/**
	 * Uses the logger name of Jetty's session package, so its debug output follows that package's
	 * log settings.
	 */
	static final Logger LOG = Log.getLogger("org.eclipse.jetty.server.session");


	public SessionScopeHandler(SessionManager m)
	{
		super(m);
	}

    /** Session scope that does not refresh sessions for cometd requests.
     * @param target Target of the request
     * @param baseRequest The request object - may have been wrapped by an extension
     * @param request The servlet container request - will not have been wrapped
     * @param response The servlet container response - will not have been wrapped
     * @throws IOException
     * @throws ServletException
     */ 
    @Override
    public void doScope(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
		SessionManager sessionManager = getSessionManager();
        SessionManager old_session_manager=null;
        HttpSession old_session=null;
        HttpSession existingSession=null;
        HttpSession foundSession=null;
        
        try
        {
        	String uri = request.getRequestURI();

            // The request's earlier manager and session are saved so the finally block can put
            // them back.
            old_session_manager = baseRequest.getSessionManager();
            old_session = baseRequest.getSession(false);
            
            
            // Are we already in this context?
            if (old_session_manager != sessionManager)
            {
                // new session context
                baseRequest.setSessionManager(sessionManager);
                // On entering this context, the session carried over from an outer context is
                // cleared before the requested session id is checked.
                baseRequest.setSession(null);
                checkRequestedSessionId(baseRequest, request);
            }

            // Look to see if a session already exists
            HttpSession session=null;
            if (sessionManager!=null)
            {
                session=baseRequest.getSession(false);

                //  If we found a session
                if (session!=null)
                {
                    foundSession=session;
                    // Do we need to refresh?
                    if (session!=old_session && !request.getRequestURI().startsWith("/cometd/")) // cometd requests do not touch the session
                    {
                    	// Only sessions accessed here are recorded for completion; a cometd
                    	// request leaves existingSession null, so its session is neither accessed
                    	// nor completed.
                    	existingSession=session;
                    	
                        // A non-null cookie comes back when the id changed or max-age needs
                        // refreshing, and is added to the response.
                        HttpCookie cookie = sessionManager.access(session,request.isSecure());
    
                        // Handle changed ID or max-age refresh
                        if (cookie!=null )
                            baseRequest.getResponse().addCookie(cookie);
                    }
                }
                else
                {
                    // No existing session
                    session=baseRequest.recoverNewSession(sessionManager);
                    // With no session found, one recovered by the request for this manager is
                    // attached.
                    if (session!=null)
                        baseRequest.setSession(session);
                }
            }

            if (LOG.isDebugEnabled()){
                LOG.debug("sessionManager="+sessionManager);
                LOG.debug("session="+ session);
            }

            // Scope handlers run first down the chain; the outermost scope then starts the handle
            // phase, or this handler handles directly when there are no scopes.
            if (_nextScope!=null)
                _nextScope.doScope(target,baseRequest,request,response);
            else if (_outerScope!=null)
                _outerScope.doHandle(target,baseRequest,request,response);
            else
                doHandle(target,baseRequest,request,response);
        }
        finally
        {
            if (existingSession!=null)
            	sessionManager.complete(existingSession);
            
            HttpSession session=baseRequest.getSession(false);
        	// A session created during the request, where none existed before and it is not one
        	// found at lookup, is completed as well.
        	if (session!=null && old_session==null && session!=foundSession)
                sessionManager.complete(session);
        	
            
            // The outer manager and session are restored only when this handler swapped them in.
            if (old_session_manager!=null && old_session_manager != sessionManager)
            {
                baseRequest.setSessionManager(old_session_manager);
                baseRequest.setSession(old_session);
            }
            
            if(session!=null) {
	            // The attribute is removed under the session's lock, on the session read at the
	            // top of this block.
	            synchronized (session)
	            {
			        session.removeAttribute("org.eclipse.jetty.security.form_URI");
	            }
            }
        }
    }
}
