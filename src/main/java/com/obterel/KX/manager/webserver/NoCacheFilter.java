/*
 * Servlet filter that marks every response as not to be cached, adds the same nosniff and
 * SAMEORIGIN headers as AccessFilter, and passes the request on. After the chain it forces a
 * JavaScript content type for any URI containing init.jsp. It also records each request URI with
 * Probe.
 */
package com.obterel.KX.manager.webserver;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.net.Probe;

public class NoCacheFilter implements Filter {
    private FilterConfig filterConfig = null;

    public void init(FilterConfig filterConfig2) {
        this.filterConfig = filterConfig2;
    }

    public void destroy() {
        this.filterConfig = null;
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        String uri = ((HttpServletRequest) request).getRequestURI();
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        ((HttpServletRequest) request).getServletPath();
        Probe.addWebTime(((HttpServletRequest) request).getRequestURI(), 1L);
        httpResponse.setHeader("Cache-Control", "no-cache");
        httpResponse.setDateHeader("Expires", 0L);
        httpResponse.setHeader("Pragma", "No-cache");
        httpResponse.setHeader("X-Content-Type-Options", "nosniff");
        httpResponse.setHeader("X-Frame-Options", "SAMEORIGIN");
        chain.doFilter(request, response);
        if (uri.lastIndexOf("init.jsp") >= 0) {
            ((HttpServletResponse) response).setHeader("Content-Type", "application/javascript; charset=UTF-8");
        }
    }
}
