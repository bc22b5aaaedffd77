/*
 * Exposes REST endpoints under /devices/rgroups for receiver groups. Each one forwards the session
 * string from RequestContext.get() to the manager and wraps the result or exception in an
 * ApiResponse. Create and update pass the group the manager returns to dispatchWallLayout before
 * responding. The member listing serializes receivers through Jackson's ConnectedView view.
 */
package com.obterel.KX.manager.webservice;

import com.obterel.KX.manager.devices.RxGroup;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.ConnectedView;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import app.devicedb.ServiceException;
import rest.ApiResponse;
import rest.BaseResource;
import rest.RequestContext;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import org.codehaus.jackson.map.annotate.JsonView;

@Path("/devices/rgroups")
public class RGroupResource extends BaseResource {
	
	@GET
	@Path("/{id}")
	public ApiResponse getRGroup(@Context RequestContext session, @PathParam("id") String id, 
			@QueryParam("options") String options
			){
		try {
			// The group the manager returns goes into the response under rgroup, even when it is
			// null.
			RxGroup result = getManager().getGroup(session.get(), id);
			return new ApiResponse("rgroup", result);
		} catch (ServiceException e) {
			// Only ServiceException is logged; both exception kinds are passed whole to
			// ApiResponse.
			e.printStackTrace();
			return new ApiResponse(e);
		} catch (ManagerException e) {
			return new ApiResponse(e);
		}
	}

	
	@GET
	public ApiResponse listRGroups(@Context RequestContext session
			){
		
		try {
			RxGroup[] list = getManager().getGroupsForUser(session.get());
			return new ApiResponse("rgroups", list);
		} catch (ServiceException e) {
			e.printStackTrace();
			return new ApiResponse(e);
		} catch (ManagerException e) {
			return new ApiResponse(e);
		}
	}
	
	@POST
	public ApiResponse createRGroup(@Context RequestContext session, RxGroup arg){
		try{
			RxGroup r = getManager().addGroup(session.get(), arg);
			// The layout is dispatched from r, the group the manager returned, rather than from
			// the request body, so any values the manager filled in are what gets dispatched.
			ServerMain.getDeviceManager().dispatchWallLayout(r);
			return new ApiResponse("rgroup", r);
		} catch (ManagerException e) {
			return new ApiResponse(e);
		}
	}
	
	@PUT
	@Path("/{id}")
	public ApiResponse updateRGroup(@Context RequestContext session, @PathParam("id") String id,
			 RxGroup arg){
		try{
			RxGroup r = getManager().updateGroup(session.get(), arg);
			// As on create, dispatch uses the manager's returned group, and it runs before the
			// response is built.
			ServerMain.getDeviceManager().dispatchWallLayout(r);
			return new ApiResponse("rgroup", r);
		} catch (ManagerException e) {
			return new ApiResponse(e);
		}
	}
	
	@DELETE
	@Path("/{id}")
	public ApiResponse deleteRGroup(@Context RequestContext session, @PathParam("id") String id
			){
		try {
			// The removed group is returned under rgroup. No layout dispatch follows removal.
			RxGroup r = getManager().removeGroup(session.get(), id);
			return new ApiResponse("rgroup", r);
		} catch (ManagerException e) {
			return new ApiResponse(e);
		}
	}
	
	@GET
	@Path("/{rgid}/members")
	@JsonView(ConnectedView.class)
	public ApiResponse listRGroupMembers(@Context RequestContext session, @PathParam("rgid") String rgid
			){
		try {
			// The path segment rgid selects the group whose receivers getReceiversOf returns,
			// serialized under rgmembers.
			RxDevice[] list = getManager().getReceiversOf(session.get(), rgid);
			return new ApiResponse("rgmembers", list);
		} catch (ServiceException e) {
			e.printStackTrace();
			return new ApiResponse(e);
		} catch (ManagerException e) {
			return new ApiResponse(e);
		}
	}
	
	@POST
	@Path("/{id}/members")
	public ApiResponse addRGroupMember(@Context RequestContext session, @PathParam("id") String id,
			@QueryParam("receiverid") String receiverid
			){
		return new ApiResponse(ResultCode.UNIMPLEMENTED);
	}
	
	@DELETE
	@Path("/{id}/members/{rxid}")
	public ApiResponse removeRGroupMember(@Context RequestContext session, @PathParam("id") String id,
			@PathParam("rxid") String rxid
			){
		return new ApiResponse(ResultCode.UNIMPLEMENTED);
	}
}
