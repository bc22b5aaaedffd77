/*
 * Serves connection listing and removal under /connections, each handler passing the caller's
 * session id from RequestContext to the shared manager and wrapping its result or ResultCode in an
 * ApiResponse. Plain and VMCNS connections go through separate manager calls, and a VMCNS
 * connection can be removed by id alone or by id plus monitor. The listing and plain delete behave
 * like the /app/connections handlers in AppResource.
 */
package com.obterel.KX.manager.webservice;

import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.session.Connection2;
import com.obterel.KX.manager.session.ConnectionKey;

import rest.ApiResponse;
import rest.BaseResource;
import rest.RequestContext;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

@Path("/connections")
public class ConnectionResource extends BaseResource {

    @GET
    @Path("/{id}")
    public ApiResponse getConnection(@Context RequestContext rc, @PathParam("id") String id) {
        return new ApiResponse(ResultCode.UNIMPLEMENTED);
    }

    @GET
    public ApiResponse getConnections(@Context RequestContext rc) {
        Connection2[] result = getManager().getConnections(rc.get());
        return new ApiResponse("connections", result);
    }

    @DELETE
    @Path("/{id}")
    public ApiResponse deleteConnection(@Context RequestContext rc, @PathParam("id") String id) {
        ResultCode rc2;
        try {
            rc2 = getManager().killConnection(rc.get(), id);
        } catch (ManagerException e) {
            return new ApiResponse(e);
        }
        return new ApiResponse(rc2);
    }

    @GET
    @Path("/VMCNS")
    public ApiResponse getVmcnsConnections(@Context RequestContext rc) {
        ConnectionKey[] result = getManager().getSessionRecords(rc.get());
        return new ApiResponse("connections", result);
    }

    @DELETE
    @Path("/VMCNS/{id}")
    public ApiResponse deleteVmcnsConnection(@Context RequestContext rc, @PathParam("id") String id) {
        ResultCode rc2;
        try {
            rc2 = getManager().killVmcnConnection(rc.get(), id);
        } catch (ManagerException e) {
            return new ApiResponse(e);
        }
        return new ApiResponse(rc2);
    }

    /**
     * monitor is 1-based in the request and defaults to 1; it is shifted to 0-based before the
     * call, so monitor=3 reaches the manager as 2 and an omitted value as 0.
     */
    @DELETE
    @Path("/VMCNSbyMonitor/{id}")
    public ApiResponse deleteVmcnsConnectionByMonitor(@Context RequestContext rc, @PathParam("id") String id, @QueryParam("monitor") @DefaultValue("1")int monitor) {
        ResultCode rc2;
        try {
            rc2 = getManager().killVmcnByMonitor(rc.get(), id, monitor-1);
        } catch (ManagerException e) {
            return new ApiResponse(e);
        }
        return new ApiResponse(rc2);
    }
}
