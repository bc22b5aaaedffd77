/*
 * Installs the Jersey servlet that serves the REST resources, with JSON written and read by
 * Jackson 1.
 */
package com.obterel.KX.manager.webserver;

import com.sun.jersey.spi.container.servlet.ServletContainer;

import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

public class WebSocketInstaller {
	static final String RESOURCE_PACKAGES = "com.obterel.KX.manager.webservice;rest";

	public static void install(WebAppContext context, String pathSpec) {
		ServletHolder holder = new ServletHolder(ServletContainer.class);
		holder.setInitParameter("com.sun.jersey.config.property.packages", RESOURCE_PACKAGES);
		holder.setInitParameter("com.sun.jersey.api.json.POJOMappingFeature", "true");
		// No WADL: its JAXB context cannot load on a Java 9+ runtime, and no client reads it.
		holder.setInitParameter("com.sun.jersey.config.feature.DisableWADL", "true");
		holder.setInitOrder(1);
		context.addServlet(holder, pathSpec);
	}
}
