/*
 * The web login: the only endpoints, with the login page itself, that AccessFilter lets a session
 * without a user reach. Login goes through the facade's login as a "FORM" session, which sets the
 * session's user; the licence check is left to what the session may do afterwards, so that an
 * administrator can log in to install a licence.
 */
package com.obterel.KX.manager.webservice;

import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.security.LoginResult;
import com.obterel.KX.manager.session.ManagedSession;

import info.AppInformation;
import rest.ApiResponse;
import rest.BaseResource;
import rest.RequestContext;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

@Path("/system")
public class SystemResource extends BaseResource {

    @POST
    @Path("/login")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response login(@Context RequestContext rc,
                          @FormParam("username") String username,
                          @FormParam("password") String password,
                          @Context HttpServletRequest request) {
        ApiResponse response;
        NewCookie cookie = null;
        try {
            LoginResult result = getManager().login(username, password, rc.get(), ManagedSession.SESSIONTYPE_WEB, request.getRemoteAddr(), null);
            if (result.getRc() == ResultCode.SUCCESS) {
                String sessionid = result.getSessionId();
                response = new ApiResponse("sessionid", sessionid);
                if (!sessionid.equals(rc.get())) {
                    cookie = new NewCookie("JSESSIONID", sessionid, "/", null, null, NewCookie.DEFAULT_MAX_AGE, true);
                }
            } else {
                response = new ApiResponse(result.getRc());
            }
        } catch (ManagerException e) {
            response = new ApiResponse(e);
        }
        Response.ResponseBuilder builder = Response.ok(response, MediaType.APPLICATION_JSON);
        return cookie != null ? builder.cookie(cookie).build() : builder.build();
    }

    /**
     * What the login page shows before anyone logs in: the server's version and licence state,
     * and whether the system is available (its status, as a ResultCode value).
     */
    @GET
    @Path("/beforelogin")
    public ApiResponse beforeLogin() {
        return new ApiResponse("appInformation", new AppInformation(), "systemStatus", Integer.valueOf(ServerMain.getSystemStatus()));
    }
}
