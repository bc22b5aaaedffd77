/*
 * Installs the Jersey servlet that serves the REST resources, with JSON written and read by
 * Jackson 1; a request body that is not JSON, or does not fit the handler's type, gets 400 from
 * Jackson's own exception mappers. Handlers' replies are JSON whatever the client accepts, and an
 * empty JSON body reaches the handler as null.
 */
package com.obterel.KX.manager.webserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import com.sun.jersey.api.core.PackagesResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import org.codehaus.jackson.jaxrs.JsonMappingExceptionMapper;
import org.codehaus.jackson.jaxrs.JsonParseExceptionMapper;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

import rest.ApiResponse;

public class WebSocketInstaller {
	static final String RESOURCE_PACKAGES = "com.obterel.KX.manager.webservice;rest";

	public static void install(WebAppContext context, String pathSpec) {
		ResourceConfig config = new PackagesResourceConfig(RESOURCE_PACKAGES.split(";"));
		config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);
		// No WADL: its JAXB context cannot load on a Java 9+ runtime, and no client reads it.
		config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, Boolean.TRUE);
		config.getClasses().add(JsonParseExceptionMapper.class);
		config.getClasses().add(JsonMappingExceptionMapper.class);
		// Most handlers name no type: their ApiResponse goes out as JSON, not as the client's first type.
		config.getContainerResponseFilters().add((ContainerResponseFilter) (request, response) -> {
			if (response.getEntity() instanceof ApiResponse)
				response.getHttpHeaders().putSingle(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_TYPE);
			return response;
		});
		// The handlers check for a null body themselves.
		config.getContainerRequestFilters().add((ContainerRequestFilter) request -> {
			if (MediaType.APPLICATION_JSON_TYPE.isCompatible(request.getMediaType())) {
				try {
					PushbackInputStream body = new PushbackInputStream(request.getEntityInputStream());
					int first = body.read();
					if (first >= 0)
						body.unread(first);
					request.setEntityInputStream(first >= 0 ? body : new ByteArrayInputStream("null".getBytes()));
				} catch (IOException e) {
					throw new WebApplicationException(e);
				}
			}
			return request;
		});
		ServletHolder holder = new ServletHolder(new ServletContainer(config));
		holder.setInitOrder(1);
		context.addServlet(holder, pathSpec);
	}
}
