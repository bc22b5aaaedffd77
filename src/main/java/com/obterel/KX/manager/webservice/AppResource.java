/*
 * Exposes the manager's session, device, connection, preset and preview operations as JSON
 * endpoints under /app. Each handler reads the caller's session id from the injected
 * RequestContext and passes it to the shared manager from getManager(). It then wraps the returned
 * data or ResultCode in an ApiResponse, so failures are reported in a JSON body sent with HTTP
 * 200; only the preview endpoint uses HTTP status codes. Login or a password change yields the
 * session id that later calls present, and logout ends it. Connect, disconnect and preset handlers
 * all build a DeviceProperties carrying the session id in its name, an action code in its location
 * id, and an optional access mode and stream mask, then hand it to the manager.
 */
package com.obterel.KX.manager.webservice;

import com.obterel.KX.manager.devices.AccessMode;
import com.obterel.KX.manager.devices.ConnectedView;
import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.devices.DeviceProperties;
import com.obterel.KX.manager.devices.RxGroup;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.DeviceTarget;
import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.devices.StandardDevice;
import com.obterel.KX.manager.devices.Streams;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.security.LoginResult;
import com.obterel.KX.manager.session.Connection2;
import com.obterel.KX.manager.session.ManagedSession;
import com.obterel.KX.manager.session.SourceRef;

import app.layout.OperationSet;
import app.user.User;
import app.user.UserSettings;
import info.AppInformation;
import app.daemon.DbEntry;
import preview.Preview;
import rest.ApiResponse;
import rest.BaseResource;
import rest.RequestContext;
import app.devicedb.ServiceException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.annotate.JsonView;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

@Path("/app")
public class AppResource extends BaseResource {

    private static final Logger log = Log.getLogger(AppResource.class);

    /**
     * Authenticates the form credentials with client type "APP" and the caller's remote address,
     * passing the current session id along. Every outcome is HTTP 200 with JSON: LICENSE_INVALID
     * when the platform is not ready, the failing ResultCode, the exception's response, or on
     * success a body holding "sessionid".
     */
    @POST
    @Path("/login")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response login(@Context RequestContext rc,
                              @FormParam("username") String username,
                              @FormParam("password") String password,
                              @Context HttpServletRequest request) {
        ApiResponse response;
        NewCookie cookie = null;

        if (!ServerMain.isPlatformReady()) {
            response = new ApiResponse(ResultCode.LICENSE_INVALID);
        } else {
            try {
                String xsid = rc.get();
                LoginResult authResult = getManager().login(username, password, xsid, "APP", request.getRemoteAddr(), null);
                if (authResult.getRc() == ResultCode.SUCCESS) {
                    String sessionid = authResult.getSessionId();
                    response = new ApiResponse("sessionid", sessionid);
                    // A JSESSIONID cookie is sent only when the manager's session id differs from
                    // the one the request carried; if the request had none, equals on null is
                    // false, so the cookie is set. The cookie is secure, scoped to path / and uses
                    // the default max age.
                    if (!sessionid.equals(rc.get())) {
                        cookie = new NewCookie("JSESSIONID", sessionid, "/", null, null, NewCookie.DEFAULT_MAX_AGE, true);
                    }
                } else {
                    response = new ApiResponse(authResult.getRc());
                }
            } catch (ManagerException e) {
                e.printStackTrace();
                response = new ApiResponse(e);
            }
        }

        Response.ResponseBuilder builder = Response.ok(response, MediaType.APPLICATION_JSON);
        if (cookie != null) {
            return builder.cookie(cookie).build();
        } else {
            return builder.build();
        }
    }

    /**
     * Changes the password and then authenticates again with the new password, so the caller gets
     * a valid session in one request. The order matters: the old password no longer works once
     * changePassword succeeds.
     */
    @POST
    @Path("/password")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response changePassword(@Context RequestContext rc,
                          @FormParam("username") String username,
                          @FormParam("oldpassword") String oldPassword,
                          @FormParam("newpassword") String newPassword,
                          @Context HttpServletRequest request) {

        ApiResponse response;
        NewCookie cookie = null;

        if (!ServerMain.isPlatformReady()) {
            response = new ApiResponse(ResultCode.LICENSE_INVALID);
        } else {
            // FAIL is the default, replaced only by an authentication result or an exception's
            // response.
            response = new ApiResponse(ResultCode.FAIL);
            try {
                User modUser = ServerMain.getUserRepository().getUserByName(username);
                // An unknown username yields plain FAIL without any manager call.
                if (modUser == null) {
                    response = new ApiResponse(ResultCode.FAIL);
                } else {
                    String sessionID = rc.get();
                    getManager().changePassword(sessionID, modUser.getId(), oldPassword, newPassword);

                    // This login is tagged "FORM" rather than the "APP" used by login, and reuses
                    // the session id the request came with.
                    LoginResult authResult = getManager().login(username, newPassword, sessionID, "FORM", request.getRemoteAddr(), null);
                    if (authResult.getRc() == ResultCode.SUCCESS) {

                        String sessionid = authResult.getSessionId();
                        response = new ApiResponse("sessionid", sessionid);
                        if (!sessionid.equals(sessionID)) {
                            cookie = new NewCookie("JSESSIONID", sessionid, "/", null, null, NewCookie.DEFAULT_MAX_AGE, true);
                        }

                    } else {
                        response = new ApiResponse(authResult.getRc());
                    }
                }
            } catch (ManagerException e) {
                response = new ApiResponse(e);
                // A wrong old password is reported as plain FAIL; any other manager error keeps
                // the exception's full response.
                if (e.getResultCode() == ResultCode.PASSWORD_NOT_MATCH)
                    response = new ApiResponse(ResultCode.FAIL);
            }
        }

        Response.ResponseBuilder builder = Response.ok(response, MediaType.APPLICATION_JSON);
        if (cookie != null) {
            return builder.cookie(cookie).build();
        } else {
            return builder.build();
        }
    }

    /**
     * Always answers SUCCESS, whatever the manager does with the given session id.
     */
    @GET
    @Path("/logout")
    public ApiResponse logout(@Context RequestContext rc) {
        log.debug("Logout");
        getManager().logout(rc.get());
        return new ApiResponse(ResultCode.SUCCESS);
    }

    @GET
    @Path("/Security")
    public ApiResponse getSecurity(@Context RequestContext rc) {
        // Runs without the platform-ready check and returns the DbEntry itself as the payload.
        DbEntry result = null;
        try {
            result = getManager().getSecuritySettings(rc.get());
            return new ApiResponse(result);
        } catch (ManagerException e) {
            return new ApiResponse(e);
        }
    }
    @GET
    @Path("/users")
    public ApiResponse getUsers(@Context RequestContext rc) {

        if (!ServerMain.isPlatformReady()) {
            return new ApiResponse(ResultCode.LICENSE_INVALID);
        }

        try {
            User[] result = getManager().getUsers(rc.get());
            return new ApiResponse(ResultCode.SUCCESS, "Users", result);
        } catch (ManagerException e) {
            e.printStackTrace();
            // Errors are reduced to their ResultCode alone, whereas most handlers here pass the
            // whole exception to ApiResponse.
            return new ApiResponse(e.getResultCode());
        }
    }


    @GET
    @Path("/appInformation")
    public ApiResponse getAppInformation(@Context RequestContext rc) {
        return new ApiResponse(ResultCode.SUCCESS, "appInformation", new AppInformation());
    }

    /**
     * accessibleOnly defaults to true, so by default only receivers this session may access are
     * listed; false lists all receivers. activeOnly and variableOnly are passed through either
     * way, and the JsonView limits serialized fields to those in ConnectedView.
     */
    @GET
    @Path("/rxs")
    @JsonView(ConnectedView.class)
    public ApiResponse getRxs(@Context RequestContext rc,
                              @QueryParam("activeOnly") @DefaultValue("false") boolean activeOnly,
                              @QueryParam("variableOnly") @DefaultValue("false") boolean variableOnly,
                              @QueryParam("accessibleOnly") @DefaultValue("true") boolean accessibleOnly) {

        try {
            RxDevice[] result;
            if(accessibleOnly)
                result = getManager().getVisibleClients(rc.get(), activeOnly, variableOnly);
            else
                result = getManager().getClients(rc.get(), activeOnly, variableOnly);
            return new ApiResponse("RXs", result);
        } catch (ServiceException e) {
            e.printStackTrace();
            return new ApiResponse(e.getResultCode());
        } catch (ManagerException e) {
            return new ApiResponse(e);
        }
    }

    @GET
    @Path("/rgroups")
    public ApiResponse getRgroups(@Context RequestContext rc) {
        try {
            RxGroup[] result = getManager().getGroupsForUser(rc.get());
            return new ApiResponse("rgroups", result);

        } catch (ServiceException e) {
            e.printStackTrace();
            return new ApiResponse(e);
        } catch (ManagerException e) {
            return new ApiResponse(e);
        }
    }

    /**
     * Unlike getRxs, accessibleOnly defaults to false here, so all transmitters are listed unless
     * the caller asks otherwise.
     */
    @GET
    @Path("/txs")
    @JsonView(StandardDevice.class)
    public ApiResponse getTxs(@Context RequestContext rc,
                          @QueryParam("activeOnly") @DefaultValue("false") boolean activeOnly,
                          @QueryParam("accessibleOnly") @DefaultValue("false") boolean accessibleOnly) {

        try {
            TransmitterDevice[] result;
            if(accessibleOnly)
                result = getManager().getTransmittersForUser(rc.get(), activeOnly);
            else
                result = getManager().getTransmittersFiltered(rc.get(), activeOnly);
            return new ApiResponse("TXs", result);
        } catch (ServiceException e) {
            return new ApiResponse(e.getResultCode());
        } catch (ManagerException e) {
            return new ApiResponse(e);
        }
    }


    @GET
    @Path("/targets")
    public ApiResponse getTargets(@Context RequestContext rc,
                                  @QueryParam("boundOnly") @DefaultValue("false") boolean boundOnly,
                                  @QueryParam("unboundOnly") @DefaultValue("false") boolean unboundOnly) {
        // Both filters together are rejected as invalid input before any lookup.
        if(boundOnly && unboundOnly) {
            return new ApiResponse(ResultCode.INPUT_MISSING_OR_INVALID);
        }
        try {
            DeviceTarget[] result;
            // bit flags selecting which targets are listed
            int flags = 0;
            // Bit 1 is set unless unboundOnly, bit 2 unless boundOnly: boundOnly gives 1|4 = 5,
            // unboundOnly gives 2|4 = 6, neither gives 7.
            if(!unboundOnly)
                flags |= 1;
            if(!boundOnly)
                flags |= 2;
            // Value 4 is always ORed in, whatever the filters.
            result = getManager().getTargetsFiltered(rc.get(), flags | 4);
            return new ApiResponse("targets", result);
        } catch (ServiceException e) {
            e.printStackTrace();
            return new ApiResponse(e.getResultCode());
        } catch (ManagerException e) {
            return new ApiResponse(e);
        }
    }


    @GET
    @Path("/presets")
    public ApiResponse getPresets(@Context RequestContext rc, @QueryParam("type") @DefaultValue("0") int type) {
        try {
            Device[] presets = getManager().getPresetsByType(rc.get(), type);
            return new ApiResponse("presets", presets);
        } catch (ServiceException e) {
            e.printStackTrace();
            return new ApiResponse(e.getResultCode());
        } catch(ManagerException e) {
            return new ApiResponse(e.getResultCode());
        }
    }


    @GET
    @Path("/connections")
    public ApiResponse getConnections(@Context RequestContext rc) {
        Connection2[] result = getManager().getConnections(rc.get());
        return new ApiResponse("connections", result);
    }

    @DELETE
    @Path("/connections/{id}")
    public ApiResponse deleteConnection(@Context RequestContext rc, @PathParam("id") String id) {
        ResultCode rc2;
        try {
            rc2 = getManager().killConnection(rc.get(), id);
        } catch (ManagerException e) {
            return new ApiResponse(e);
        }
        return new ApiResponse(rc2);
    }

    /**
     * Connects receiver id to targetId for this session. The streams list (default "all") is
     * packed into a byte mask, lock picks action 1 while a plain connect uses 5, and workingMode
     * and workspaceID are forwarded unchanged. A NOT_AUTHORIZED result also returns the permission
     * the manager reports.
     */
    @GET
    @Path("/rxs/{id}/connect")
    public ApiResponse connectRx(@Context RequestContext rc, @PathParam("id") String id,
                                 @QueryParam("targetid") String targetId,
                                 @QueryParam("mode") String mode,
                                 @QueryParam("lock") @DefaultValue("false") boolean lock,
                                 @QueryParam("streams") @DefaultValue("all") String streamStr,
                                 @QueryParam("workingMode") @DefaultValue("0")int workingMode,
                                 @QueryParam("workspaceID") @DefaultValue("0")int workspaceID) {
        // targetId has no default, so an omitted parameter is caught here before any parsing.
        if(targetId == null) {
            return new ApiResponse(ResultCode.CONNECT_NO_TARGET);
        }
        int monitor = -1;
        byte modeValue = Streams.fromFullNames(streamStr.split(","));
        try {
            // an id of the form "rx:monitor" selects a 1-based monitor
            String[] parts = id.split(":");
            if(parts.length > 1) {
                id = parts[0];
                // Example: "7:2" becomes id "7" and monitor 1; without a colon monitor stays -1.
                // Parts after a second colon are ignored, and a non-numeric suffix throws
                // NumberFormatException, which this handler does not catch.
                monitor = Integer.parseInt(parts[1]);
                monitor -= 1;
            }
            // A missing mode is passed as a null access mode.
            AccessMode accessMode = mode != null ? new AccessMode(mode) : null;
            int action = lock ? 1 : 5;
            DeviceProperties dp = new DeviceProperties();
            dp.setAccessMode(accessMode);
            dp.setLocationId(action);
            // The session id is carried in the name field.
            dp.setName(rc.get());
            dp.setModeValue(modeValue);
            SourceRef rf = getManager().routeSession(dp, id, targetId, "APP", monitor, workingMode, workspaceID);
            ResultCode rc2 = rf.getSource();
            if(rc2 == ResultCode.NOT_AUTHORIZED) {
                return new ApiResponse(rc2, "permission", rf.getIndex());
            }
            return new ApiResponse(rc2);
        } catch (ManagerException e) {
            return new ApiResponse(e);
        }
    }

    /**
     * Any casing of "all" (the default) disconnects the whole receiver through disconnect. Any
     * other value is read as a comma-separated list of streams and only those are dropped, with
     * action 4 when logout is set and 3 otherwise.
     */
    @GET
    @Path("/rxs/{id}/disconnect")
    public ApiResponse disconnectRx(@Context RequestContext rc, @PathParam("id") String id,
                                    @QueryParam("logout") @DefaultValue("false") boolean logout,
                                    @QueryParam("streams") @DefaultValue("all") String streamString) {
        ResultCode rc2;
        String xsid = rc.get();
        try {
            if(streamString.equalsIgnoreCase("ALL"))
                rc2 = getManager().sendControlCommand(xsid, id, logout);
            else {
                byte modeValue = Streams.fromFullNames(streamString.split(","));
                int action = logout ? 4 : 3;
                DeviceProperties dp = new DeviceProperties();
                dp.setLocationId(action);
                dp.setName(xsid);
                dp.setModeValue(modeValue);
                rc2 = getManager().operateDevice(dp, id, null);
            }
        } catch (ManagerException e) {
            return new ApiResponse(e);
        }
        return new ApiResponse(rc2);
    }

    /**
     * Maps connectType to an action and runs the preset against target: cmdLock, cmdConnect and
     * connect give 1, cmdRelease 2, cmdBackToOSD, cmdDisconnect and disconnect 3, cmdLogout 4. A
     * missing or unrecognised connectType returns NOTHING_TO_DO without calling the manager.
     */
    @GET
    @Path("/presets/{id}/{connectType}")
    public ApiResponse executePresetCommand(@Context RequestContext rc,
                          @PathParam("id") String id,
                          @PathParam("connectType") String connectType,
                          @QueryParam("mode") String mode,
                          @QueryParam("target") String target) {
        ResultCode rc2 = ResultCode.NOTHING_TO_DO;
        AccessMode accessMode;
        DeviceProperties dp;
        int action;
        try {
            if(connectType == null)
                return new ApiResponse(rc2);
            if(connectType.equals("cmdLock") || connectType.equals("cmdConnect") || connectType.equals("connect"))
                action = 1;
            else if(connectType.equals("cmdRelease"))
                action = 2;
            else if(connectType.equals("cmdBackToOSD") || connectType.equals("cmdDisconnect") || connectType.equals("disconnect"))
                action = 3;
            else if(connectType.equals("cmdLogout"))
                action = 4;
            else
                return new ApiResponse(rc2);
            dp = new DeviceProperties();
            dp.setName(rc.get());
            accessMode = mode != null ? new AccessMode(mode) : null;
            dp.setAccessMode(accessMode);
            dp.setLocationId(action);
            rc2 = getManager().routePreset(dp, id, target);
            return new ApiResponse(rc2);
        } catch (ManagerException e) {
            return new ApiResponse(e);
        }
    }

    /**
     * Same mapping as executePresetCommand except that only cmdLock gives 1 while cmdConnect and
     * connect give 5, as with lock versus plain connect in connectRx. The body's OperationSet is
     * applied through applyPreset, and NOT_AUTHORIZED also returns the reported permission.
     */
    @PUT
    @Path("/presets/{id}/{connectType}")
    public ApiResponse updatePresetCommand(@Context RequestContext rc, @PathParam("id") String id,
                @PathParam("connectType") String connectType,
                @QueryParam("mode") String mode, OperationSet ops) {
        ResultCode rc2 = ResultCode.NOTHING_TO_DO;
        AccessMode accessMode;
        DeviceProperties dp;
        int action;
        try {
            if(connectType == null)
                return new ApiResponse(rc2);
            if(connectType.equals("cmdLock"))
                action = 1;
            else if(connectType.equals("cmdConnect") || connectType.equals("connect"))
                action = 5;
            else if(connectType.equals("cmdRelease"))
                action = 2;
            else if(connectType.equals("cmdBackToOSD") || connectType.equals("cmdDisconnect") || connectType.equals("disconnect"))
                action = 3;
            else if(connectType.equals("cmdLogout"))
                action = 4;
            else
                return new ApiResponse(rc2);
            dp = new DeviceProperties();
            dp.setName(rc.get());
            accessMode = mode != null ? new AccessMode(mode) : null;
            dp.setAccessMode(accessMode);
            dp.setLocationId(action);
            SourceRef sourceRef = getManager().applyOperationSetFor(dp, id, ops);
            rc2 = sourceRef.getSource();
            if(rc2 == ResultCode.NOT_AUTHORIZED) {
                return new ApiResponse(rc2, "permission", sourceRef.getIndex());
            }
            return new ApiResponse(rc2);
        } catch (ManagerException e) {
            return new ApiResponse(e);
        }
    }


    /**
     * Returns a transmitter preview image as raw bytes, not JSON, turning the preview's ResultCode
     * into HTTP status: null or NOT_FOUND gives 404, NOT_MODIFIED 304, SUCCESS streams the image,
     * anything else 204. t (default -1) and timeout (default 0) go to the manager unchanged.
     */
    @GET
    @Path("/txs/{id}/preview")
    public Response getTxPreview(@Context RequestContext rc, @PathParam("id") String id,
                                 @QueryParam("t") @DefaultValue("-1") long timestamp,
                                 @QueryParam("timeout") @DefaultValue("0") long squirt,
                                 @Context Request request) {
        Preview preview = null;
        preview = getManager().getPreview(rc.get(), timestamp, squirt, id);
        if (preview == null || preview.getResultCode() == ResultCode.NOT_FOUND) {
            return Response.status(Response.Status.NOT_FOUND).build();
        } else if (preview.getResultCode() == ResultCode.NOT_MODIFIED) {
            return Response.status(Response.Status.NOT_MODIFIED).build();
        } else if (preview.getResultCode() == ResultCode.SUCCESS) {

           // PreviewStreamingOutput writes the image when the body is sent, and the headers forbid
           // caching so each request fetches fresh data; the content type is built from the
           // format, so "png" gives image/png.
           return Response.ok(new PreviewStreamingOutput(preview))
                    .header("Connection","keep-alive")
                    .header("Cache-Control", "no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0")
                    .header("Pragma", "no-cache")
                    .header("Expires", "Mon, 3 Jan 2000 12:34:56 GMT")
                    .header("Content-Type", "image/" + preview.getImageFormat())
                    .build();

        } else {
            return Response.status(Response.Status.NO_CONTENT).build();
        }
    }

    /**
     * Finds the session's user id and loads that user's preferences. Every missing link (no
     * context, empty session id, unknown session, empty user id) falls through to FAIL, while a
     * manager error returns its own response.
     */
    @GET
    @Path("/preferences")
    public ApiResponse getPreferences(@Context RequestContext rc) {
        if(rc != null) {
            String xsid = rc.get();
            if(StringUtils.isNotEmpty(xsid)) {
                ManagedSession s = (ManagedSession) ServerMain.getSessionManager().getSession(xsid);
                if(s != null) {
                    String userId = s.getUserId();
                    if (StringUtils.isNotEmpty(userId)) {
                        try {
                            UserSettings prefs = getManager().getUserSettings(xsid, userId);
                            return new ApiResponse(ResultCode.SUCCESS, "preferences", prefs);
                        } catch (ManagerException e) {
                            return new ApiResponse(e);
                        }
                    }
                }
            }
        }
        return new ApiResponse(ResultCode.FAIL);
    }
}
