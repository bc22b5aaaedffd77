/*
 * A request that belongs to no connection, for code that needs an HttpServletRequest outside of a
 * web request (sessions created by the server itself).
 */
package app.daemon;

import org.eclipse.jetty.server.Request;

public class DummyHttpRequest extends Request {
}
