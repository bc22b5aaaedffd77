/*
 * Error pages that show the status code and message only, without server name or stack traces.
 */
package com.obterel.KX.manager.webserver;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.servlet.ErrorPageErrorHandler;

public class CustomErrorHandler extends ErrorPageErrorHandler {
	@Override
	protected void writeErrorPageBody(HttpServletRequest request, Writer writer, int code, String message, boolean showStacks) throws IOException {
		writeErrorPageMessage(request, writer, code, message, request.getRequestURI());
	}
}
