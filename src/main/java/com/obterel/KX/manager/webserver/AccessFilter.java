/*
 * Filters every request to the web application. It first checks the client address and the Host
 * header against the machine's own addresses and a configured allow list. It then redirects some
 * language scripts and lets callers without a logged-in user reach only assets and a few login
 * endpoints. Requests that pass get nosniff and SAMEORIGIN headers and go down the chain. When the
 * system status is not success, the response is captured in a BufferedResponseWrapper so that JSON
 * bodies can be rewritten before they are sent, and the session's login error code records the
 * status.
 */
package com.obterel.KX.manager.webserver;

import com.obterel.KX.manager.main.CrossPlatformIpChangeMonitor;
import com.obterel.KX.manager.main.IpAddressUtil;
import com.obterel.KX.manager.main.ErrorCode;
import com.obterel.KX.manager.main.ServiceLocator;
import com.obterel.KX.manager.session.ManagedSession;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import app.net.Probe;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;

public class AccessFilter implements Filter {
    /**
     * When the two flags are not both true and isLocalIpAddress, called with the flags negated,
     * returns true, the host is accepted at once. In every other case the host passes only if
     * isSameAddress matches it to a key of the current local network snapshot. With both flags
     * true, as the Host header check passes them, only that snapshot decides.
     */
    private boolean isHostAllowed(String host, boolean isAllowPrivate, boolean isAllowLoopback) {
        if ((isAllowPrivate && isAllowLoopback) || !IpAddressUtil.isLocalIpAddress(host, !isAllowPrivate, !isAllowLoopback, false, false)) {
            for (String ip : CrossPlatformIpChangeMonitor.copyLocalNetworkInfo().keySet()) {
                if (IpAddressUtil.isSameAddress(ip, host, true)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Checks the TCP peer address, not any header. The address is upper-cased and trimmed, so
     * fe80::a%eth0 is compared as FE80::A.
     */
    private boolean isRemoteAddrAllowed(ServletRequest request) {
        String remoteAddr = request.getRemoteAddr();
        // strip an IPv6 zone suffix ('%')
        int idx = remoteAddr.indexOf(37);
        if (idx > 0) {
            remoteAddr = remoteAddr.substring(0, idx);
        }
        return isHostAllowed(remoteAddr.toUpperCase().trim(), false, false);
    }

    private boolean isHostHeaderAllowed(HttpServletRequest request) {
        if (!ServiceLocator.getGlobalSettings().isHostFilterEnabled()) {
            return true;
        }
        String host = null;
        String header = request.getHeader("Host");
        if (StringUtils.isNotEmpty(header)) {
            host = header;
            int idx = header.indexOf("]");
            if (idx > 0) {
                host = header.substring(1, idx);
            } else {
                String[] tmp = host.split(":");
                if (tmp.length > 0) {
                    host = tmp[0];
                }
            }
        }
        // A missing or empty Host header is rejected, and so is one that reduces to an empty name,
        // such as ":80".
        if (StringUtils.isEmpty(host)) {
            return false;
        }
        if (isHostAllowed(host, true, true)) {
            return true;
        }
        String list = ServiceLocator.getGlobalSettings().getHostAllowedList();
        if (StringUtils.isNotEmpty(list)) {
            // Commas and semicolons both separate entries, and each entry is trimmed and compared
            // without regard to case. So "Box.lan, nas.lan;" accepts a host of box.LAN, and blank
            // entries are skipped.
            for (String item : list.replaceAll(",", ";").split(";")) {
                if (StringUtils.isNotEmpty(item.trim()) && StringUtils.equalsIgnoreCase(host, item.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpReq = (HttpServletRequest) request;
        HttpServletResponse httpResp = (HttpServletResponse) response;
        String uri = httpReq.getRequestURI();
        Probe.addWebTime(httpReq.getRequestURI(), 1L);
        String clientLog = uri + " ? " + httpReq.getQueryString();
        try {
            // The request gets 403 only when both checks fail. Because of the short-circuit, the
            // Host header is examined only for clients whose address did not pass.
            if (!isRemoteAddrAllowed(request) && !isHostHeaderAllowed(httpReq)) {
                httpResp.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A negative flag makes the code call detectCnVersion, and that result is used for this
        // request instead.
        int profileValue = ServiceLocator.getDeviceManager().getCnVersionFlag();
        if (profileValue < 0) {
            profileValue = ServiceLocator.getDeviceManager().detectCnVersion();
        }
        // With the flag at 1, any of the listed language scripts is redirected with its query
        // kept, so /language/German.js?v=3 becomes /language/SimpleCh.js?v=3. contains() also
        // matches these names under any prefix path.
        if (profileValue == 1 && (uri.contains("/language/English.js") || uri.contains("/language/TranditionalCh.js") || uri.contains("/language/Japanese.js") || uri.contains("/language/German.js") || uri.contains("/language/Korean.js") || uri.contains("/language/Russian.js") || uri.contains("/language/French.js") || uri.contains("/language/Spanish.js") || uri.contains("/language/Portuguese.js"))) {
            String newurl = "/language/SimpleCh.js";
            String queryStr = httpReq.getQueryString();
            if (StringUtils.isNotEmpty(queryStr)) {
                newurl = newurl + "?" + queryStr;
            }
            httpResp.sendRedirect(newurl);
            return;
        }
        // getSession() creates a servlet session if none exists, so an id is there to look up. The
        // ManagedSession is null when the session manager has no record of that id.
        HttpSession session = httpReq.getSession();
        ManagedSession applySession = ServiceLocator.getSessionManager().findSessionById(session.getId());
        boolean isTextResource = false;
        // Path parameters are dropped before the extension test, so /app.js;jsessionid=AB12 counts
        // as a .js asset and is served without a login.
        String resPath = uri.replaceAll(";[^/]*", "");
        if (resPath.endsWith(".js") || resPath.endsWith(".css") || resPath.endsWith(".png") || resPath.endsWith(".gif") || resPath.endsWith(".ico") || resPath.endsWith(".svg") || resPath.endsWith(".ttf")) {
            isTextResource = true;
        }
        if ((applySession == null || applySession.getUsername() == null) && !isTextResource) {
            boolean isGet = httpReq.getMethod().equalsIgnoreCase("GET");
            boolean isPost = httpReq.getMethod().equalsIgnoreCase("POST");
            boolean isHead = httpReq.getMethod().equalsIgnoreCase("HEAD");
            String queryString = httpReq.getQueryString();
            boolean isAllowGet = false;
            // HEAD / only writes request details to standard error; isAllowGet stays false, so the
            // request is still refused.
            if (uri.equals("/") && isHead) {
                System.err.println("getHeader(\"Host\") = " + httpReq.getHeader("Host"));
                System.err.println("getServerName() = " + httpReq.getServerName());
                System.err.println("getServerPort() = " + httpReq.getServerPort());
                System.err.println("getRequestURL() = " + httpReq.getRequestURL());
                System.err.println("getRequestURI() = " + httpReq.getRequestURI());
                System.err.println("getLocalName() = " + httpReq.getLocalName());
                System.err.println("getLocalPort() = " + httpReq.getLocalPort());
                System.err.println("getLocalAddr() = " + httpReq.getLocalAddr());
            } else if (uri.equals("/") && isGet && (queryString == null || queryString.length() == 0)) {
                isAllowGet = true;
            } else if (uri.equalsIgnoreCase("/login.jsp") && isGet) {
                isAllowGet = true;
            } else if (uri.equalsIgnoreCase("/ws/system/login") && isPost) {
                isAllowGet = true;
            } else if (uri.equalsIgnoreCase("/ws/system/beforelogin") && isGet) {
                isAllowGet = true;
            } else {
                isAllowGet = false;
            }
            if (!isAllowGet) {
                httpResp.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
        }
        httpResp.setHeader("X-Content-Type-Options", "nosniff");
        httpResp.setHeader("X-Frame-Options", "SAMEORIGIN");
        // On success, a SYSTEM_UNAVAILABLE login error code left by an earlier request is reset,
        // and the response goes straight through.
        int status = ServiceLocator.getSystemStatus();
        if (status == ErrorCode.SUCCESS.getValue()) {
            if (ManagedSession.getLoginErrorCode(session) != null && ManagedSession.getLoginErrorCode(session).intValue() == ErrorCode.SYSTEM_UNAVAILABLE.getValue()) {
                ManagedSession.setLoginErrorCode(session, ErrorCode.SUCCESS);
            }
            chain.doFilter(request, response);
            if (uri.lastIndexOf("init.jsp") >= 0) {
                httpResp.setHeader("Content-Type", "application/javascript; charset=UTF-8");
            }
        } else {
            // On any other status, the downstream output is held in memory instead of being sent,
            // so that it can be inspected first.
            if (status == ErrorCode.SYSTEM_UNAVAILABLE.getValue()) {
                ManagedSession.setLoginErrorCode(session, ErrorCode.SYSTEM_UNAVAILABLE);
            }
            BufferedResponseWrapper capturingResponseWrapper = new BufferedResponseWrapper(httpResp);
            chain.doFilter(request, capturingResponseWrapper);
            if (uri.lastIndexOf("init.jsp") >= 0) {
                httpResp.setHeader("Content-Type", "application/javascript; charset=UTF-8");
            }
            String contentType = capturingResponseWrapper.getContentType();
            // Output that is not JSON, including output with no content type, is copied through
            // unchanged.
            if (contentType == null || !contentType.contains("application/json")) {
                System.err.println("Wrappered response: " + clientLog);
                capturingResponseWrapper.writeBufferedContentTo(httpResp);
                return;
            }
            byte[] jsonBytes = capturingResponseWrapper.getBufferedContent();
            ObjectMapper jacksonMapper = new ObjectMapper();
            // The JSON body must parse into a map. For SYSTEM_UNAVAILABLE its ec and em keys are
            // overwritten; for any other status that is not success the map is written back
            // unchanged.
            Map<String, Object> jsonMap = (Map) jacksonMapper.readValue(jsonBytes, new JsonMapTypeReference(this));
            if (status == ErrorCode.SYSTEM_UNAVAILABLE.getValue()) {
                jsonMap.put("ec", Integer.valueOf(status));
                jsonMap.put("em", "Database is unavailable right now, please try again later.");
                System.err.println("Database is unavailable right now, please try again later: " + clientLog);
            }
            byte[] body = jacksonMapper.writeValueAsBytes(jsonMap);
            httpResp.setHeader("Content-Type", "application/json; charset=UTF-8");
            httpResp.getOutputStream().write(body);
            String dbgMsg = "doFilter: " + clientLog + ", from " + request.getRemoteAddr();
        }
    }

    public void init(FilterConfig filterConfig) {
    }

    public void destroy() {
    }
}
