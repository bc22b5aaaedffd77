/*
 * Lets Jersey inject a RequestContext into @Context parameters, built from the current request.
 */
package rest;

import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;

import java.lang.reflect.Type;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

@Provider
public class RequestContextProvider implements InjectableProvider<Context, Type>, Injectable<RequestContext> {
	@Context
	private HttpServletRequest request;

	public ComponentScope getScope() {
		return ComponentScope.PerRequest;
	}

	public Injectable<RequestContext> getInjectable(ComponentContext cc, Context a, Type t) {
		return t == RequestContext.class ? this : null;
	}

	public RequestContext getValue() {
		return new RequestContext(request);
	}
}
