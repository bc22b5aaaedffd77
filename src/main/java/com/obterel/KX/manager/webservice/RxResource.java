/*
 * Serves the REST API for receiver devices under /devices/rxs: listing, adding and removing
 * receivers, changing their mode, display, properties and permissions, routing them to targets and
 * disconnecting them, uploading alarm sounds, and serving preview images. Each handler takes the
 * caller's name from the RequestContext and passes it, with the request data, to the manager
 * returned by getManager(). It then wraps the returned object or result code in an ApiResponse.
 * Errors mostly reach the client as an ApiResponse built from the exception, not as an HTTP error
 * status; only getPreview answers with plain HTTP statuses.
 */
package com.obterel.KX.manager.webservice;

import com.obterel.KX.manager.devices.AccessMode;
import com.obterel.KX.manager.devices.ConnectedView;
import com.obterel.KX.manager.devices.CopyPermission;
import com.obterel.KX.manager.devices.DeviceProperties;
import com.obterel.KX.manager.devices.DeviceTarget;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.RxEntry;
import com.obterel.KX.manager.devices.Streams;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.messages.commands.ShowMonitor;
import com.obterel.KX.manager.security.FullPermissions;
import com.obterel.KX.manager.security.PermissionSet;
import com.obterel.KX.manager.session.SourceRef;
import com.sun.jersey.multipart.FormDataParam;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import app.daemon.TargetRedundancy;
import app.devicedb.ServiceException;
import app.manager.facade.QueryParams;
import preview.Preview;
import rest.ApiResponse;
import rest.BaseResource;
import rest.RequestContext;
import encoding.StringUtils2;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.annotate.JsonView;

@Path("/devices/rxs")
public class RxResource extends BaseResource
{
	/**
	 * A null entry from the manager becomes a plain FAIL with no payload.
	 */
	@GET
	@Path("/{id}")
	public ApiResponse getRx(@Context RequestContext requestContext, @PathParam("id") String rxid) {
		try {
			RxEntry rx = getManager().getRxEntry(requestContext.get(), rxid);
			if (rx != null) {
				return new ApiResponse("RX", rx);
			}
			else {
				return new ApiResponse(ResultCode.FAIL);
			}
		} 
		catch (ManagerException e) {
			return new ApiResponse(e);
		}
	}
	
	/**
	 * Lists managed receivers filtered by activeOnly and variableOnly and marks each one with
	 * whether it is connected to a source. When includeUnmanaged is set, the unmanaged receivers
	 * are added as a second array.
	 */
	@GET
	@JsonView(ConnectedView.class)
	public ApiResponse getRxs(@Context RequestContext requestContext, 
			@QueryParam("activeOnly") @DefaultValue("false") boolean activeOnly, 
			@QueryParam("variableOnly") @DefaultValue("false") boolean variableOnly,
			@QueryParam("includeUnmanaged") @DefaultValue("false") boolean includeUnmanaged) {
		try {
			RxDevice[] rxs = getManager().getClients(requestContext.get(), activeOnly, variableOnly);
			Map<String,Boolean> rxSrcConnectedMap = null;
			// Only receivers present as keys in the connection monitor's map get a flag set; the
			// others keep whatever value their device object already holds.
			rxSrcConnectedMap = ServerMain.getConnectionMonitor().getIdsInUse(true, true);
			for (RxDevice rx : rxs) {
				if (rxSrcConnectedMap.containsKey(rx.getId())) {
					rx.setConnectedToSource(rxSrcConnectedMap.get(rx.getId()));
				}
			}
			if (includeUnmanaged) {
				RxDevice[] unmanagedRxs = getManager().getReceiversFor(requestContext.get());	
				return new ApiResponse("RXs", rxs, "unmanagedRXs", unmanagedRxs);
			} else {
				return new ApiResponse("RXs", rxs);
			}
		} 
		catch (ServiceException e) {
			// A ServiceException is answered with its own result code, while a ManagerException is
			// wrapped whole.
			e.printStackTrace();
			return new ApiResponse(e.getResultCode());
		}
		catch (ManagerException e) {
			return new ApiResponse(e);
		}
	}
	
	/**
	 * Wakes the receiver through the manager before reading its status; a null result means no
	 * such receiver and gives FAIL.
	 */
	@GET
	@Path("/{id}/status")
	public ApiResponse getRxStatus(@Context RequestContext requestContext, @PathParam("id") String rxid) {
		try {
			RxDevice rx = getManager().wakeReceiver(requestContext.get(), rxid);
			if (rx != null) {
				return new ApiResponse("status", rx.getStatus());
			}
			else {
				return new ApiResponse(ResultCode.FAIL);
			}
		} 
		catch (ManagerException e) {
			return new ApiResponse(e);
		}
	}
	
	/**
	 * The result of addDevice is cast to RxDevice. On failure only the exception's result code is
	 * returned, not the exception itself.
	 */
	@POST
	public ApiResponse createRx(@Context RequestContext requestContext, @QueryParam("id") String id) {
		try {
			RxDevice rx = (RxDevice) getManager().addDevice(requestContext.get(), id);
			return new ApiResponse("RX", rx);
		} 
		catch (ManagerException e) {
            return new ApiResponse(e.getResultCode());
        }
	}
	
	@DELETE
	@Path("/{id}")
	public ApiResponse deleteRx(@Context RequestContext requestContext, @PathParam("id") String id) {
		try {
			RxDevice rx = getManager().unmanageReceiver(requestContext.get(), id);
			return new ApiResponse("RX", rx);
		} 
		catch (ManagerException e) {
			return new ApiResponse(e.getResultCode());
		}
	}
	
	/**
	 * Mode and port arrive as strings and are parsed here, with the port defaulting to 9110. A
	 * missing or non-numeric value throws NumberFormatException, which becomes the response.
	 */
	@PUT
	@Path("/{id}/mode")
	public ApiResponse setRxMode(@Context RequestContext requestContext, @PathParam("id") String id,
			@QueryParam("mode") String strMode, @QueryParam("managerIP") String managerIP,
			@QueryParam("managerPort") @DefaultValue("9110") String strPort)
    {
		try 
    	{
    		int mode = Integer.parseInt(strMode);
    		int managerPort = Integer.parseInt(strPort);
    		ResultCode res = getManager().setMode(requestContext.get(), id, mode, managerIP, managerPort);
    		return new ApiResponse(res);         		
    	} 
    	catch (NumberFormatException e) {
    		return new ApiResponse(e);
    	} 
    	catch (ManagerException e) {
    		return new ApiResponse(e);
    	}
    }

	@PUT
	@Path("/{id}/display")
	public ApiResponse setRxDisplay(@Context RequestContext requestContext, @PathParam("id") String id,
			@QueryParam("display") String strMode)
    {
		try 
    	{
    		// Only the exact lowercase value "on" enables the display; any other value, including
    		// a missing parameter, disables it.
    		boolean enable = "on".equals(strMode);
    		ResultCode res = getManager().sendDeviceCommand(id, enable, requestContext.get());
    		return new ApiResponse(res);         		
    	} 
    	catch (NumberFormatException e) {
    		return new ApiResponse(e);
    	} 
    	catch (ManagerException e) {
    		return new ApiResponse(e);
    	}
    }
	
	/**
	 * Applies receiver settings taken from the query string. An optional JSON body can replace the
	 * permission spec and copy terminal settings from the device named in copyFrom.
	 */
	@PUT
	@Path("/{id}/properties")
	public ApiResponse setRxProperties(@Context RequestContext requestContext, @PathParam("id") String id,
			@Context UriInfo uriInfo, CopyPermission copyPermission)
	{
		MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
		// RID is removed so it is not forwarded as a device parameter.
		queryParameters.remove("RID");
		String copyFrom = null;
		if (copyPermission != null) {
			try {
				if (copyPermission.perm != null) {
					getManager().updatePermissionSpec(requestContext.get(), id, copyPermission.perm);
				}
				if (StringUtils.isNotEmpty(copyPermission.copyFrom)) {
					copyFrom = copyPermission.copyFrom;
					// The copy command is sent with the fixed arguments "1" and 4; its boolean
					// result only decides whether the log line is printed.
					if (getManager().sendCommand("1", 4, copyFrom, id)) {
						System.out.println("Copy & paste terminal settings: " + copyFrom + " ==> " + id);
					}
				}
			}
			catch (ManagerException e) {
				return new ApiResponse(e);
			}
		}
		// When no query parameters remain, the request succeeds on the body work alone and
		// applyDeviceParameters is not called.
		if (queryParameters.isEmpty()) {
			return new ApiResponse(ResultCode.SUCCESS);
		}
		QueryParams params = new QueryParams(queryParameters);
		// take over the keyboard setting of the device the settings were copied from
		if (StringUtils.isNotEmpty(copyFrom)) {
			// A non-empty KBC from the source device overrides any KBC in the query string and is
			// applied in the same applyDeviceParameters call. An empty one leaves the query value
			// untouched.
			String kbc = ServerMain.getDeviceStore().getDevice(copyFrom).getStringProperty("KBC");
			if (StringUtils.isNotEmpty(kbc)) {
				params.put("KBC", kbc);
			}
		}
		if (StringUtils.isNotEmpty(params.get("description"))) {
			String description = params.get("description");
		}
		try {
			ResultCode res = getManager().applyDeviceParameters(requestContext.get(), id, params);
			return new ApiResponse(res);
		}
		catch (ManagerException e) {
			return new ApiResponse(e);
		}
	}
	
	@GET
	@Path("/{id}/targets")
	public ApiResponse getRxTargets(@Context RequestContext requestContext, @PathParam("id") String rxid)
	{
		DeviceTarget[] devTargets = null;
		try 
    	{
			// The same "WEB" literal is passed to routeSession in connectRx.
			devTargets = getManager().getAvailableTargets(rxid, requestContext.get(), "WEB");
    	} 
    	catch (ManagerException e) {
    		return new ApiResponse(e);
    	}
	
	    return new ApiResponse("targets", devTargets);
	}
	
	/**
	 * Routes a receiver to a target. Without targetid it stops at once with CONNECT_NO_TARGET.
	 */
	@GET
	@Path("/{id}/connect")
	public ApiResponse connectRx(@Context RequestContext requestContext, 
			@PathParam("id") String rxid, @QueryParam("targetid") String targetId, 
			@QueryParam("mode") String accessModeName,
			@QueryParam("lock") @DefaultValue("false") boolean lock,
			@QueryParam("streams") @DefaultValue("all") String streamsNames,
			@QueryParam("workingMode") @DefaultValue("0") int workingMode, 
			@QueryParam("workspaceID") @DefaultValue("0") int workspaceID)
    {
    	if (targetId == null) {
    		return new ApiResponse(ResultCode.CONNECT_NO_TARGET); 
    	}
    	
    	// The comma-separated stream names, "all" by default, are combined into one byte value by
    	// Streams.fromFullNames.
    	byte streams =  Streams.fromFullNames(streamsNames.split(","));
    	
    	try {
    		int port = 0;
    		String[] parts = rxid.split(":");
    		if (parts.length > 1) {  // the rxid is in 'id:port' format
				rxid = parts[0];
				// For example, "rx7:2" gives rxid "rx7" and port 1, while a plain id gives port
				// -1. Any parts after the second are ignored.
				port = (Integer.parseInt(parts[1])) - 1; // the UI port # is 1-based
			} else {
				port = -1;
			}
    		System.err.println("instant link:::  connect: id=" + rxid + " targetid=" + targetId + " workingMode=" + workingMode + " workspaceID=" + workspaceID);
        	AccessMode accessMode = (accessModeName != null) ? new AccessMode(accessModeName) : null;
        	// lock selects priority 1 instead of 5. The priority, the caller's name and the stream
        	// byte reach routeSession inside DeviceProperties, through setLocationId, setName and
        	// setModeValue.
        	int priority = lock ? 1 : 5;
        	
    		DeviceProperties props = new DeviceProperties();
    		props.setAccessMode(accessMode);
    		props.setLocationId(priority);
    		props.setName(requestContext.get());
    		props.setModeValue(streams);
    		
    		
    		SourceRef srcRef = getManager().routeSession(props, rxid, targetId, "WEB", port, workingMode, workspaceID);
    		ResultCode result = srcRef.getSource();
    		ApiResponse res = null;
    		// A NOT_AUTHORIZED result also carries srcRef.getIndex() under "permission"; every
    		// other result code is returned alone.
    		if (result == ResultCode.NOT_AUTHORIZED) {
    			res = new ApiResponse(result, "permission", srcRef.getIndex());
    		} else {
    			res = new ApiResponse(result);
    		}
            return res;
    	}
    	catch (ManagerException e) {
    		return new ApiResponse(e);
    	}
    }
	
	@GET
	@Path("/{id}/disconnect")
	public ApiResponse disconnectRx(@Context RequestContext requestContext, 
			@PathParam("id") String rxid,
			@QueryParam("logout") @DefaultValue("false") boolean logout,
			@QueryParam("streams") @DefaultValue("all") String streamsNames)
    {
	    ResultCode res = null;
	    String user =  requestContext.get();
    	try {
    		// "all" in any letter case sends one control command for the whole receiver. Other
    		// values address only the named streams through operateDevice, with 4 in the location
    		// id for logout and 3 otherwise.
    		if (streamsNames.equalsIgnoreCase("ALL")) {
    			res = getManager().sendControlCommand(user, rxid, logout);
    		} else {
    			byte streams =  Streams.fromFullNames(streamsNames.split(","));
    			int mode = (logout) ? 4 : 3;
    			DeviceProperties props = new DeviceProperties();
    			props.setLocationId(mode);
    			props.setName(user);
    			props.setModeValue(streams);
    			res = getManager().operateDevice(props, rxid, null);
    		}
    	}
    	catch (ManagerException e) {
    		return new ApiResponse(e);
    	}
    	return new ApiResponse(res);
    }
	
	@GET
	@Path("/unmanaged")
	@JsonView(ConnectedView.class)
	public ApiResponse getUnmanagedRxs(@Context RequestContext requestContext)
	{
		try
		{
			RxDevice[] unmgdRxs = getManager().getReceiversFor(requestContext.get());
			return new ApiResponse("RXs", unmgdRxs);
		} 
		catch (ManagerException e) {
			return new ApiResponse(e);
		}
	}
	
	/**
	 * extend selects the full permissions from getTargetPermissionsAlt instead of the
	 * PermissionSet. In both branches a null result is a SUCCESS with no payload.
	 */
	@GET
	@Path("/{id}/permissions")
	public ApiResponse getRxPermissions(@Context RequestContext requestContext,
			@PathParam("id") String rxid, @QueryParam("extend") @DefaultValue("false") boolean extend)
	{
		
		if (extend) {
			FullPermissions permSetList;
			try {
				permSetList = getManager().getTargetPermissionsAlt(requestContext.get(), rxid);
				if (permSetList != null) {
					return new ApiResponse("permissions", permSetList);
				}
				else {
			        return new ApiResponse(ResultCode.SUCCESS);  // return empty permission list
			    }
			} 
			catch (ManagerException e) {
				return new ApiResponse(e);
			}
		}
		else {
			PermissionSet permSet;
			try {
				permSet = getManager().getPermissionSet(requestContext.get(), rxid);
				if (permSet != null) {
					return new ApiResponse("permissions", permSet);
				}
				else {
			        return new ApiResponse(ResultCode.SUCCESS);  // return empty permission list
			    }
			} 
			catch (ManagerException e) {
				return new ApiResponse(e);
			}
		}
	}
	
	@PUT
	@Path("/{id}/permissions")
	@Consumes(MediaType.APPLICATION_JSON)
	public ApiResponse setRxPermissions(@Context RequestContext requestContext,
			@PathParam("id") String id, FullPermissions perms)
    {
    	// Unlike most handlers here, errors are printed and mapped to a generic FAIL, so the
    	// exception's own result code does not reach the client.
    	try
    	{
    		ResultCode res = getManager().updatePermissionSpec(requestContext.get(), id, perms);
        	return new ApiResponse(res);
    	}
    	catch (ServiceException e) {
    		e.printStackTrace();
    	}
		catch (ManagerException e) {
			e.printStackTrace();
		}
		return new ApiResponse(ResultCode.FAIL);
    }
	
	@GET
	@Path("/permissionsInBatch")
	public ApiResponse getPermissionsInBatch(@Context RequestContext requestContext, 
			@QueryParam("filter") @DefaultValue("all") String filter)
	{
		try
    	{
    		// filter defaults to "all" and is passed unchanged to the manager.
    		FullPermissions[] perms = getManager().getGroupPermissions(requestContext.get(), filter);
        	return new ApiResponse(perms);
    	}
		catch (ManagerException e) {
			return new ApiResponse(e);
		}
	}
	
	@PUT
	@Path("/permissionsInBatch")
	public ApiResponse setPermissionsInBatch(@Context RequestContext requestContext,
			FullPermissions[] perms)
    {
    	try
    	{
    		// A null or empty body returns NOTHING_TO_DO without calling the manager.
    		if (perms == null || perms.length == 0) {
    			return new ApiResponse(ResultCode.NOTHING_TO_DO);
    		}
    		
    		ResultCode res = getManager().setGroupPermissions(requestContext.get(), perms);
        	return new ApiResponse(res);
    	}
		catch (ManagerException e) {
			return new ApiResponse(e);
		}
    }
	
	@GET
	@Path("/targetRedundancys")
	public ApiResponse getTargetRedundancys(@Context RequestContext requestContext) {
		try
		{
			TargetRedundancy tg = getManager().getTargetRedundancy(requestContext.get());
			return new ApiResponse(tg);
		}
		catch (ManagerException e) {
			return new ApiResponse(e);
		}
	}
	
	@PUT
	@Path("/targetRedundancys")
	public ApiResponse setTargetRedundancys(@Context RequestContext requestContext,
			TargetRedundancy tg) {
		try {	
			// A missing body returns NOTHING_TO_DO without calling the manager.
			if (tg == null) {
				return new ApiResponse(ResultCode.NOTHING_TO_DO);
			}
			ResultCode res = getManager().setTargetRedundancy(requestContext.get(), tg);
			return new ApiResponse(res);
		}
		catch (ManagerException e) {
			return new ApiResponse(e);
		}
	}
	
	@POST
	@Path("/{id}/alarmSoundImport")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public ApiResponse importAlarmSound(@Context RequestContext requestContext, 
			@PathParam("id") String rxId, 
			@FormDataParam("alarmFileName") String alarmFileName,
			@FormDataParam("soundFile") InputStream uploadedInputStream)
	{
		try
		{
			// Nothing is saved unless the receiver exists and a file part was sent. Both missing
			// cases, and an upload that cannot be read, fall through to FAIL.
			RxDevice rx = getManager().wakeReceiver(requestContext.get(), rxId);
			if (rx != null && uploadedInputStream != null)
			{
				// The whole upload is read into memory before its size is checked.
				byte[] soundBytes = toByteArray(uploadedInputStream);
				if (soundBytes != null) {
					// sound files are limited to 1 MB
					if (soundBytes.length > 1024*1024) {
						// Exactly 1,048,576 bytes is still accepted; one byte more returns
						// EXCEED_LIMIT.
						return new ApiResponse(ResultCode.EXCEED_LIMIT);
					}
					ResultCode res = getManager().saveAlarmFile(rx, alarmFileName, soundBytes);
					return new ApiResponse(res);
				}
			}
			return new ApiResponse(ResultCode.FAIL);
		} 
		catch (ManagerException e) {
			return new ApiResponse(e);
		}
	}
	
	/**
	 * Maps the manager's preview result to HTTP: null or NOT_FOUND gives 404, NOT_MODIFIED gives
	 * 304, SUCCESS streams the image, and any other code gives 204. t is the client's last
	 * timestamp, -1 by default, and it is passed to queryRecords together with timeout.
	 */
	@GET
	@Path("/{id}/preview")
	public Response getPreview(@Context RequestContext requestContext,
			@PathParam("id") String rxid,
			@QueryParam("t") @DefaultValue("-1") long lastTimestamp,
			@QueryParam("timeout") @DefaultValue("0") long timeout,
			@Context Request request)
	{
		Preview preview = getManager().queryRecords(requestContext.get(), lastTimestamp, timeout, rxid); 
		if (preview == null || preview.getResultCode() == ResultCode.NOT_FOUND) {
			return Response.status(Response.Status.NOT_FOUND).build();
		} else if (preview.getResultCode() == ResultCode.NOT_MODIFIED) {
			return Response.status(Response.Status.NOT_MODIFIED).build();
		} else if (preview.getResultCode() == ResultCode.SUCCESS){
			// A final local lets the anonymous StreamingOutput capture the preview; the image
			// bytes are written only when the runtime writes the body.
			final Preview preview_ = preview;
			StreamingOutput so = new StreamingOutput() {
				@Override
				public void write(OutputStream output) throws IOException, WebApplicationException {
					preview_.writeTo(output);
				}};
			
			String expires = StringUtils2.getExpiresHeader();
			// Content-Type is built from the preview's image format, so a format of "png" gives
			// "image/png".
			ResponseBuilder rb = Response.ok(so)
					.header("Connection", "keep-alive")
					.header("Expires", expires)
					.header("Content-Type", "image/" + preview.getImageFormat());
			return rb.build();
		} else {
			return Response.status(Response.Status.NO_CONTENT).build();  // return 204 "No Content"
		}	
	}
	
	/**
	 * Returns null instead of throwing when the stream cannot be read, and importAlarmSound turns
	 * that null into FAIL.
	 */
	private static byte[] toByteArray(InputStream in) {
		try {
			return IOUtils.toByteArray(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@POST
	@Path("/{id}/showMonitorId")
	public ApiResponse showMonitorId(@Context RequestContext requestContext,
			@PathParam("id") String rxId) {
		
		try {
			RxDevice rx = getManager().wakeReceiver(requestContext.get(), rxId);
			// Only an existing receiver whose isMRReceiver is true gets the ShowMonitor message;
			// every other case returns NOTHING_TO_DO. Any exception, not only ManagerException, is
			// wrapped into the response.
			if (rx != null && rx.isMRReceiver()) {
				ShowMonitor msg = new ShowMonitor(rx.getPeer());
				return new ApiResponse(msg.showMonitor(1));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return new ApiResponse(ex);
		}
		return new ApiResponse(ResultCode.NOTHING_TO_DO);
	}
	
	/**
	 * Adds each id on its own, so one failure does not stop the rest. For example, 3 ids with 1
	 * failure give PARTIAL_SUCCESS listing that id, 3 of 3 failing give FAIL, and an empty list
	 * gives SUCCESS.
	 */
	@POST
	@Path("/add")
	public ApiResponse addRxs(@Context RequestContext requestContext, List<String> rxIds) {
		List<String> failedIds = new ArrayList<String>();
		for (String id : rxIds) {
			try {
				getManager().addDevice(requestContext.get(), id);
			} catch (ManagerException ex) {
				failedIds.add(id);
			}
		}
		if (failedIds.isEmpty()) {
			return new ApiResponse(ResultCode.SUCCESS);
		} else {
			ResultCode resultCode = (failedIds.size() != rxIds.size()) ? ResultCode.PARTIAL_SUCCESS : ResultCode.FAIL;
			return new ApiResponse(resultCode, "failed", failedIds);
		}
	}
	
	/**
	 * Follows the same per-id pattern as addRxs, but each receiver is unmanaged instead; ids that
	 * threw are returned under "failed".
	 */
	@POST
	@Path("/delete")
	public ApiResponse deleteRxs(@Context RequestContext requestContext, List<String> rxIds) {
		List<String> failedIds = new ArrayList<String>();
		for (String id : rxIds) {
			try {
				getManager().unmanageReceiver(requestContext.get(), id);
			} catch (ManagerException ex) {
				failedIds.add(id);
			}
		}
		if (failedIds.isEmpty()) {
			return new ApiResponse(ResultCode.SUCCESS);
		} else {
			ResultCode resultCode = (failedIds.size() != rxIds.size()) ? ResultCode.PARTIAL_SUCCESS : ResultCode.FAIL;
			return new ApiResponse(resultCode, "failed", failedIds);
		}
	}
	
}
