/*
 * REST endpoints under /sessions that list the caller's sessions, remove sessions by numeric id,
 * and keep the caller's session alive. Each handler takes the caller's session id from the request
 * context and passes it to the facade, or to the server's session manager for keep-alive. The
 * delete handler calls the list handler to build its reply, so the client receives the sessions
 * that remain.
 */
package com.obterel.KX.manager.webservice;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import org.apache.commons.lang3.StringUtils;

import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.session.ManagedSession;
import com.obterel.KX.manager.session.SessionInfo;

import rest.ApiResponse;
import rest.BaseResource;
import rest.RequestContext;

@Path("/sessions")
public class SessionResource extends BaseResource {

    @GET
    @Path("/{id}")
    public ApiResponse getSession(@Context RequestContext q, @PathParam("id") String sessionId) {
        return new ApiResponse(ResultCode.UNIMPLEMENTED);
    }

    @GET()
    public ApiResponse listSessions(@Context RequestContext q) {
        SessionInfo[] sessions = getFacade().getSessionInfos(q.get());
        return new ApiResponse("sessions", sessions);
    }

    @DELETE
    public ApiResponse deleteSessions(@Context RequestContext q, @QueryParam("sessions") String sessionsStr) {
        // A query value such as "3,7" becomes ["3","7"], and each part is parsed in order into the
        // int array passed to the facade.
        if (sessionsStr == null) {
            return listSessions(q);
        }
        String[] idList = sessionsStr.split(",");
        try {
            int[] sessionIds = new int[idList.length];
            int i = 0;
            for (String id : idList) {
                sessionIds[i++] = Integer.parseInt(id);
            }
            ResultCode result = getFacade().killSessionsByHandles(q.get(), sessionIds);
            // With a single id, a failure is returned on its own; with several ids, the client
            // still gets the refreshed list, with any failure code set on it below.
            if (idList.length == 1 && result != ResultCode.SUCCESS) {
                return new ApiResponse(result);
            }
            // answer with the remaining sessions, carrying the failure code if any
            ApiResponse response = listSessions(q);
            if (result != ResultCode.SUCCESS) {
                response.setResult(result);
            }
            return response;
        } catch (ManagerException e) {
            return new ApiResponse(e);
        }
    }
    
    @PUT
    @Path("/keepalive")
    public ApiResponse keepAlive(@Context RequestContext q, @QueryParam("activity") @DefaultValue("") String isActivity) {
        String sessionId = q.get();
        // Only a non-empty activity parameter touches the session; a call using the default empty
        // value just reports success.
        if (StringUtils.isNotEmpty(isActivity)) {
            ManagedSession currentsession = (ManagedSession) ServerMain.getSessionManager().getSession(sessionId);
            // If no session matches the request's id, nothing is touched and the call still
            // reports success.
            if (currentsession != null)
                currentsession.touch();
        }
        
        return new ApiResponse(ResultCode.SUCCESS);
    }

}
