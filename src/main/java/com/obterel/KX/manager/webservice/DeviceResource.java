/*
 * Exposes device operations under the /devices path as REST handlers. Most handlers validate or
 * convert query and path parameters, call the shared manager from getManager() with the session
 * value taken from the RequestContext, and wrap the outcome in an ApiResponse. A ManagerException
 * becomes an error response instead of propagating, so each handler returns a response object.
 * Device listings come back as paired "RXs" and "TXs" entries. The equipment list export hands
 * streaming to EquipmentListWriter, which runs the managed-device queries itself when the response
 * body is written.
 */
package com.obterel.KX.manager.webservice;

import com.obterel.KX.manager.devices.ConnectedView;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.devices.StandardDevice;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import rest.ApiResponse;
import rest.BaseResource;
import rest.RequestContext;
import app.devicedb.ServiceException;
import app.manager.facade.QueryParams;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.annotate.JsonView;

@Path("/devices")
public class DeviceResource extends BaseResource {

	@GET
	public ApiResponse listDevices(@Context RequestContext ctx) {
		return new ApiResponse(ResultCode.UNIMPLEMENTED);
	}
	
	@GET
	@Path("/scan")
	public ApiResponse scanDevices(@Context RequestContext ctx, 
			@QueryParam("searchLocal") @DefaultValue("true") boolean local, 
			@QueryParam("subnet") @DefaultValue("") String subnet, 
			@QueryParam("searchIP") @DefaultValue("") String searchIP) {
		try {
			// When those parameters are absent, searchLocal defaults to true and subnet and
			// searchIP to empty strings. The fixed "webUI" argument is passed to the manager
			// unchanged, and success is reported as soon as the call returns without an exception.
			getManager().scanDevices(ctx.get(), local, subnet, searchIP, "webUI");
			return new ApiResponse(ResultCode.SUCCESS);
		}
		catch(ManagerException ex) {
			return new ApiResponse(ex);
		}
	}
	
	@JsonView(ConnectedView.class)
	@GET
	@Path("/unmanaged")
	public ApiResponse getUnmanagedDevices(@Context RequestContext ctx, 
			@QueryParam("RXOnly") @DefaultValue("false") boolean rxOnly, 
			@QueryParam("TXOnly") @DefaultValue("false") boolean txOnly) {
		// Asking for RX only and TX only at once would leave nothing to return, so that
		// combination is rejected before any query runs.
		if(rxOnly && txOnly) {
			return new ApiResponse(ResultCode.INPUT_MISSING_OR_INVALID);
		}
		
		RxDevice[] rxArray = null;
		TransmitterDevice[] txArray  = null;
		
		try {
			// Each flag suppresses the other kind of query. For example, with RXOnly=true only the
			// RX query runs and "TXs" is sent as null, while with both flags false both arrays are
			// filled.
			if(!txOnly) {
				rxArray =  getManager().getReceiversFor(ctx.get());
			}
			
			if(!rxOnly) {
				txArray =  getManager().getTransmitterDevices(ctx.get());
			}
			
			return new ApiResponse("RXs", rxArray, "TXs", txArray);
		}
		catch(ManagerException ex) {
			return new ApiResponse(ex);
		}
	}
	
	@JsonView(StandardDevice.class)
	@GET
	@Path("/managed")
	public ApiResponse getManagedDevices(@Context RequestContext ctx, 
			@QueryParam("RXOnly") @DefaultValue("false") boolean rxOnly, 
			@QueryParam("TXOnly") @DefaultValue("false") boolean txOnly, 
			@QueryParam("activeOnly") @DefaultValue("false") boolean activeOnly) {
		if(rxOnly && txOnly) {
			return new ApiResponse(ResultCode.INPUT_MISSING_OR_INVALID);
		}
		
		RxDevice[] rxArray = null;
		TransmitterDevice[] txArray  = null;
		// Each kind is queried in its own try block. A ServiceException only prints its trace and
		// leaves that array null, so the other kind is still returned, while a ManagerException
		// ends the request with an error response.
		if(!txOnly) {
			try {
				// activeOnly is forwarded as given, and the third argument is false both here and
				// in the equipment list export.
				rxArray = getManager().getClients(ctx.get(), activeOnly, false);
			}
			catch(ServiceException ex) {
				ex.printStackTrace();
				rxArray = null;
			}
			catch(ManagerException ex) {
				return new ApiResponse(ex);
			}
		}
		
		if(!rxOnly) {
			try {
				txArray = getManager().getTransmittersFiltered(ctx.get(), activeOnly);
			}
			catch(ServiceException ex) {
				ex.printStackTrace();
				txArray = null;
			}
			catch(ManagerException ex) {
				return new ApiResponse(ex);
			}
		}
		
		return new ApiResponse("RXs", rxArray, 
				"TXs", txArray);
	}
	
	
	@GET
	@Path("/{id}/reboot")
	public ApiResponse rebootDevice(@Context RequestContext ctx, 
			@PathParam("id") String dev_id, 
			@QueryParam("delay") @DefaultValue("0") int delay, 
			@QueryParam("restore") @DefaultValue("false") boolean restore) {
		
		ResultCode code;
		try {
			// A ManagerException is reduced to its result code, so the reply carries only a code
			// on both the success and failure paths. delay defaults to 0 and restore to false.
			code = getManager().rebootDevices(ctx.get(), dev_id, delay, restore);
		}
		catch(ManagerException ex) {
			code = ex.getResultCode();
		}
		
		return new ApiResponse(code);
	}
	
	@PUT
	@Path("/{id}/beep")
	public ApiResponse beepDevice(@Context RequestContext ctx, 
			@PathParam("id") String dev_id, 
			@QueryParam("action") @DefaultValue("0") int action, 
			@QueryParam("pattern") @DefaultValue("") String speaker_pattern) {
		
		ResultCode code = ResultCode.SUCCESS;
		// Because && binds tighter than ||, the accepted actions are 0 through 5 and 255. For
		// example, 6 and -1 are rejected, while 255 goes on to pattern parsing.
		if(action < 0 || action > 5 && action != 255) {
			code = ResultCode.PARAMETERS_ERROR;
		}
		else {
			int on = 0, off = 0, beep = 0;
			if(action == 255) {
				// For action 255 the pattern must hold at least three comma-separated integers,
				// and extra fields are ignored. For example, "100,200,3" gives on=100, off=200 and
				// beep=3. Other actions send zeros for all three.
				String[] def = speaker_pattern.split(",");
				if(def.length < 3) {
					code = ResultCode.PARAMETERS_ERROR;
				} 
				else {
					try {
						on = Integer.parseInt(def[0]);
						off = Integer.parseInt(def[1]);
						beep = Integer.parseInt(def[2]);
					}
					catch(NumberFormatException ex) {
						code = ResultCode.PARAMETERS_ERROR;
					}
					
					// This check also runs after a parse failure, but it can only set the same
					// error code, so it never clears an earlier failure.
					if(on > 65535 || off > 65535 || beep > 65535) {
						code = ResultCode.PARAMETERS_ERROR;
					}
				}
			}
			
			// The manager is contacted only when every check above has left the code at SUCCESS.
			if(code == ResultCode.SUCCESS) {
				code = getManager().beepDevice(ctx.get(), dev_id, action, on, off, beep);
			}
		}
		
		return new ApiResponse(code);
	}
	
	@PUT
	@Path("/{id}/key")
	public ApiResponse sendKey(@Context RequestContext ctx, 
			@PathParam("id") String dev_id) {
		return new ApiResponse(ResultCode.UNIMPLEMENTED);
	}
	
	@PUT
	@Path("/{id}/replace")
	public ApiResponse replaceDevice(@Context RequestContext ctx, 
			@PathParam("id") String dev_id, 
			@QueryParam("newId") @DefaultValue("0") String new_id) {
		try {
			// The device replacement result is what gets returned. The favorite data move that
			// follows only logs when it succeeds and never changes the response.
			ResultCode code = getManager().replaceDevice(ctx.get(), dev_id, new_id);
			
			// new_id defaults to "0" when newId is absent, so the favorite data move is skipped
			// only when the parameter is given with an empty value.
			if(!StringUtils.isEmpty(dev_id) && !StringUtils.isEmpty(new_id)) {
				// Move the favorite data of the old device id over to the new id
				if(getManager().sendCommand("1", 4, dev_id, new_id)) {
					System.out.println("Replaced additional favorite data: " + dev_id + " ==> " + new_id);
				}
			}
			return new ApiResponse(code);
		}
		catch(ManagerException ex) {
			return new ApiResponse(ex);
		}
	}
	
	@PUT
	@Path("/{id}/upgrade")
	public ApiResponse upgradeDevice(@Context RequestContext ctx, 
			@PathParam("id") String dev_id) {
		return new ApiResponse(ResultCode.UNIMPLEMENTED);
	}
	
	@PUT
	@Path("/{id}/mode")
	public ApiResponse setDeviceMode(@Context RequestContext ctx, 
			@PathParam("id") String dev_id, 
			@QueryParam("mode") String mode, 
			@QueryParam("managerIP") String master_ip, 
			@QueryParam("managerPort") @DefaultValue("9110") String master_port) {
		
		ResultCode code = ResultCode.SUCCESS;
		try {
			// Both mode and managerPort are parsed here, with managerPort defaulting to "9110". A
			// missing mode (null) or a non-numeric value throws NumberFormatException and returns
			// FAIL.
			code = getManager().setMode(ctx.get(), dev_id, Integer.parseInt(mode), master_ip, Integer.parseInt(master_port));
		}
		catch(NumberFormatException ex) {
			return new ApiResponse(ResultCode.FAIL);
		}
		catch(ManagerException ex) {
			return new ApiResponse(ex);
		}
		
		return new ApiResponse(code);
	}
	
	@PUT
	@Path("/{id}/properties")
	public ApiResponse updateProperties(@Context RequestContext ctx, 
			@PathParam("id") String dev_id, 
			@Context UriInfo uri_info) {
		MultivaluedMap<String, String>  map = uri_info.getQueryParameters();
		
		// Every query parameter except RID is treated as a device property to update, so RID is
		// removed first. If nothing is left, the call succeeds without contacting the manager.
		map.remove("RID");
		
		if(map.size() == 0) {
			return new ApiResponse(ResultCode.SUCCESS);
		}
		
		QueryParams params = new QueryParams(map);
		try {
			ResultCode rc = getManager().applyDeviceParameters(ctx.get(), dev_id, params);
			return new ApiResponse(rc);
		}
		catch(ManagerException ex) {
			return new ApiResponse(ex);
		}
	}
	
	
	@JsonView(StandardDevice.class)
	@GET
	@Path("/equipmentlist")
	@Produces("application/octet-stream")
	public Response exportEquipmentList(@Context RequestContext ctx) {
		// The session value is read now, while the request context is available, because the
		// writer runs its queries later when the response body is streamed.
		final String token = ctx.get();
		
		StreamingOutput stream = new EquipmentListWriter(this, token);
		// The content-disposition header makes clients treat the body as a download named
		// equipmentlist.csv.
		return Response.ok(stream).header("content-disposition", "attachment; filename = equipmentlist.csv").build();
	}
}
