/*
 * Installs the CometD servlet; once it has created its BayeuxServer, the ChannelPublisher is
 * started on it so that bus events reach the channels. Messages are written by Jackson 1, so that
 * the beans events carry (devices, settings, counts) reach clients as JSON objects, as in /ws.
 */
package com.obterel.KX.manager.cometd;

import javax.servlet.ServletException;

import org.cometd.server.CometdServlet;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

public class CometdInstaller {
	public static void install(WebAppContext context, String pathSpec) {
		ServletHolder holder = new ServletHolder(new CometdServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			public void init() throws ServletException {
				super.init();
				ChannelPublisher.getInstance(getBayeux());
			}
		});
		holder.setInitParameter("jsonContext", "org.cometd.server.JacksonJSONContextServer");
		holder.setInitParameter("timeout", "20000");
		holder.setInitParameter("maxLazyTimeout", "5000");
		holder.setInitOrder(2);
		context.addServlet(holder, pathSpec);
	}
}
