/*
 * What a REST handler knows of its caller: the id of the HTTP session the request belongs to,
 * which is also the manager's session id. Injected as @Context RequestContext by
 * RequestContextProvider.
 */
package rest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class RequestContext {
	private final String sessionId;

	public RequestContext(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		this.sessionId = session != null ? session.getId() : null;
	}

	/** The caller's session id, or null when the request has no session. */
	public String get() {
		return sessionId;
	}
}
