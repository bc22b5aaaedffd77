/*
 * Serves REST endpoints under /devices/targets for reading, listing, creating, updating and
 * deleting device targets, their permissions and per-user favorites. Each handler takes the
 * session id from RequestContext via c.get(), delegates to the manager() object inherited from
 * BaseResource, and wraps either the result or a ManagerException in an ApiResponse. Create and
 * update share saveTarget. It applies steps in a fixed order: target config first, then
 * bound-transmitter properties, same-PC port OS dispatch, the permission spec and group ids. It
 * then re-reads the target so the response reflects all of them.
 */
package com.obterel.KX.manager.webservice;

import com.obterel.KX.manager.devices.BoundReceiver;
import com.obterel.KX.manager.devices.DeviceInfo;
import com.obterel.KX.manager.devices.DeviceTarget;
import com.obterel.KX.manager.devices.TargetPermissionBinding;
import com.obterel.KX.manager.devices.TargetSelector;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.security.FullPermissions;
import com.obterel.KX.manager.security.Perm;
import com.obterel.KX.manager.security.PermissionRecord;
import com.obterel.KX.manager.security.PermissionSpec;

import app.manager.facade.QueryParams;

import app.devicedb.ServiceException;

import rest.ApiResponse;
import rest.BaseResource;
import rest.RequestContext;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("/devices/targets")
public class TargetResource extends BaseResource{

	@GET
	@Path("/{id}")
	public ApiResponse getTarget(@Context RequestContext c,
			@PathParam("id") String targetId) {
	    try {
	        // A null selector becomes FAIL. A ServiceException is logged and its own result code
	        // is returned, while a ManagerException is passed whole to ApiResponse.
	        TargetSelector target = manager().getTargetSelector(c.get(), targetId);  
            if (target != null) {
                return new ApiResponse(target);
            } 
	        return new ApiResponse(ResultCode.FAIL);

        } catch (ServiceException e) {
            e.printStackTrace();
            return new ApiResponse(e.getResultCode());
            
        } catch (ManagerException me) {
            return new ApiResponse(me);
        }
	}
	
	@GET
	public ApiResponse listTargets(@Context RequestContext c,
	        @QueryParam("boundOnly") @DefaultValue("false") boolean boundOnly,
	        @QueryParam("unboundOnly") @DefaultValue("false") boolean unboundOnly,
	        @QueryParam("accessibleOnly") @DefaultValue("false") boolean accessibleOnly) {
	    
	    // Both filters together would exclude every target, so the request is rejected before the
	    // manager is called.
	    if (boundOnly && unboundOnly) {
	        return new ApiResponse(ResultCode.INPUT_MISSING_OR_INVALID);
	    }
	    
	    try {
	        // filter bits: 1 include bound, 2 include unbound, 4 accessible only
	        int flags = 0;
	        // Worked example: with every parameter false, flags is 1|2 = 3 (bound and unbound).
	        // With boundOnly and accessibleOnly, flags is 1|4 = 5, and bit 2 is left clear.
	        if (!unboundOnly) {
	            flags |= 1;
	        }

	        if (!boundOnly) {
	            flags |= 2;
	        } 
	        if (accessibleOnly) {
	            flags |= 4;
	        }
	        // The target array is returned under the key "targets".
	        DeviceTarget[] targets = manager().getTargetsFiltered(c.get(), flags);  
	        return new ApiResponse("targets", targets);
	        
        } catch (ServiceException e) {
            e.printStackTrace();
            return new ApiResponse(e.getResultCode());
            
        } catch (ManagerException me) {
            return new ApiResponse(me);
        }
	}
	
    /**
     * Shared body of create (isCreate true, targetId null) and update (isCreate false, targetId
     * from the path). After a create, the id assigned by the manager replaces targetId for every
     * later step.
     */
    private ApiResponse saveTarget(String sessionId, String targetId, 
            TargetPermissionBinding binding, boolean isCreate) {
	    try {
	        ResultCode tgrc = null;
            ResultCode bindrc = null;
            ResultCode permrc = null;
	        // A request with no JSON body cannot be applied at all.
	        if (binding == null) {
	            return new ApiResponse(ResultCode.INPUT_MISSING_OR_INVALID);
	        }
            
            DeviceTarget target = null;
            if (!isCreate) {
                // On update the existing target must already exist; getTargetQuiet returning null
                // ends the request with FAIL before anything is changed.
                target = manager().getTargetQuiet(sessionId, targetId);
            }
            if (!isCreate && (target == null)) {
                return new ApiResponse(ResultCode.FAIL);
            }
            // The config part of the body is optional. On update without it, the stored target is
            // kept and only the later steps run. On create without it, target stays null and the
            // check below returns CREATE_TARGET_ERROR.
            if (binding.target != null) {
                DeviceInfo dv = binding.target;
                if (isCreate) {
                    target = manager().addTarget(sessionId, dv);
                } else {
                    // The id inside the body must equal the path id, so one target cannot be
                    // rewritten through another target's URL.
                    if (!targetId.equals(dv.getId())) {
                        return new ApiResponse(ResultCode.INPUT_MISSING_OR_INVALID);
                    }
                    // updateTarget is called only when compareConfig reports a difference
                    // (non-zero), so a PUT with identical config leaves the stored target as it
                    // is.
                    boolean changed = target.compareConfig(dv) != 0;

                    if (changed) {
                        target = manager().updateTarget(sessionId, dv);
                    }
                }
            }
            // Also catches addTarget or updateTarget returning null.
            if (target == null) {
                return new ApiResponse(ResultCode.CREATE_TARGET_ERROR);
            }

            if (isCreate) {
                // From here on the new id is used, so permissions, group ids and the returned
                // selector all refer to the created target.
                targetId = target.getId();
            } else if (target instanceof BoundReceiver) {
                
                // Runs only on update, and only for a BoundReceiver with a non-empty
                // boundTXProperties string. That string is parsed into QueryParams and dispatched
                // to the id of the receiver's bound transmitter, and the outcome is kept in
                // bindrc.
                String bindprops = binding.boundTXProperties;
                if (bindprops != null && !bindprops.isEmpty()) {
                    QueryParams params = new QueryParams(bindprops);
                    bindrc = manager().dispatchTargets(sessionId, 
                            ((BoundReceiver)target).getBoundTX().getId(), params);
                }
            }

            // check samePC feature
            if (target.getSamePCFlag() && (target.getSamePCOS() >= 0)) {
                // Builds a comma-joined id list with a trailing comma, e.g. ids A and B give
                // "A,B,". The list is dispatched with PortOS set to the target's samePCOS value.
                // This dispatch result is not collected into the sub-results reported below.
                String[] vgTargetIds = target.getVideoGroupCombinedIds();
                String targetIdList = "";
                for (int i = 0; i < vgTargetIds.length; i++) {
                    String vgTargetId = vgTargetIds[i];
                    targetIdList += vgTargetId + ",";
                }
                QueryParams params = new QueryParams();
                params.put("PortOS", String.valueOf(target.getSamePCOS()));
                manager().dispatchTargets(sessionId, targetIdList, params);
            }
            if (binding.perm != null) {
                // binding.perm is cast to PermissionSpec, so a value of another type would throw
                // ClassCastException here.
                permrc = manager().applyPermissionSpec(sessionId, targetId, (PermissionSpec) binding.perm);
            }
            if (binding.tgroupIds != null) {
                // Group ids are applied only when the body carries the field, so omitting it
                // leaves existing group membership untouched.
                tgrc = manager().setDeviceIds(sessionId, targetId, binding.tgroupIds);
            }
            
            // The selector is re-read after all steps so the response shows the updated config,
            // permissions and groups.
            TargetSelector sel = manager().getTargetSelector(sessionId, targetId);
            ApiResponse resp = new ApiResponse(sel);
            // Successful and skipped steps both end up null, so only real failures are reported;
            // addResults receives null for the rest.
            if (permrc == ResultCode.SUCCESS) {
                permrc = null;
            }
            if (tgrc == ResultCode.SUCCESS) {
                tgrc = null;
            }
            if (bindrc == ResultCode.SUCCESS) {
                bindrc = null;
            }
            
            // The main payload stays the selector even when a sub-step failed. The failing codes
            // are added next to it rather than replacing it.
            if ((permrc != null) || (tgrc != null) || (bindrc != null)) {
                resp.addResults(permrc, tgrc, bindrc);
            }
            return resp;
            
        } catch (ManagerException me) {
            return new ApiResponse(me);
        }
	}

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public ApiResponse createTarget(@Context RequestContext c,
            TargetPermissionBinding binding) {
        // A null id tells saveTarget to create; the new id comes back in the returned selector.
        return saveTarget(c.get(), null, binding, true);
    }

    @PUT
    @Path("/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public ApiResponse updateTarget(@Context RequestContext c,
            @PathParam("id") String targetId,
            TargetPermissionBinding binding) {
        // The path id must match the id in the body's target config, if one is sent.
        return saveTarget(c.get(), targetId, binding, false);
    }

    @DELETE
    @Path("/{id}")
    public ApiResponse deleteTarget(@Context RequestContext c,
            @PathParam("id") String targetId) {
        try {
            // Returns the removed target under the key "Target". On error only the result code is
            // returned, not the exception itself.
            DeviceTarget target = manager().removeTargets(c.get(), targetId);
            return new ApiResponse("Target", target);
        } catch (ManagerException me) {
            return new ApiResponse(me.getResultCode());
        }
    }

    @PUT
    @Path("/{id}/permissions/{userid}")
    public ApiResponse setUserPermission(@Context RequestContext c,
            @PathParam("id") String targetId,
            @PathParam("userid") String userId) {
        // Returns UNIMPLEMENTED for every request.
        return new ApiResponse(ResultCode.UNIMPLEMENTED);
    }

    @GET
    @Path("/{id}/permissions/{userid}")
	public ApiResponse getUserPermission(@Context RequestContext c,
	        @PathParam("id") String targetId,
			@PathParam("userid") String userId) {
	    
	    // The literal "self" is replaced by the user that owns the calling session.
	    if (("self").equals(userId)) {
	        userId = ServerMain.getSessionManager().getUserIdBySessionId(c.get());
	    }
	    try {
	        Perm perm = manager()
                    .getUserPermission(c.get(), userId, targetId);
	        if (perm != null) {
	            // A null permission is reported as plain SUCCESS with no "perm" entry, so clients
	            // must treat a missing value as "no permission record".
	            return new ApiResponse("perm", perm.getValue());
	        } else {
	            return new ApiResponse(ResultCode.SUCCESS);
	        }
	    } catch (ManagerException me) {
	        return new ApiResponse(me);
	    }
	}
	
    @GET
    @Path("/{id}/permissions")
    public ApiResponse getTargetPermissions(@Context RequestContext c,
            @PathParam("id") String targetId, 
            @QueryParam("extend") @DefaultValue("false") boolean isExtend) {
        
        // With extend=true the full permission set (FullPermissions) is returned; otherwise the
        // basic PermissionRecord is returned. Both are returned under the key "permissions".
        if (isExtend) {
            try {
                FullPermissions fp = manager().getTargetPermission(c.get(), targetId);
                if (fp != null) {
                    return new ApiResponse("permissions", fp);
                } else {
                    return new ApiResponse(ResultCode.SUCCESS);
                }
            } catch (ManagerException me) {
                return new ApiResponse(me);
            }
        } else {
            try {
                PermissionRecord perms = manager().getPermission(c.get(), targetId);
                if (perms != null) {
                    return new ApiResponse("permissions", perms);
                } else {
                    return new ApiResponse(ResultCode.SUCCESS);
                }
            } catch (ManagerException me) {
                return new ApiResponse(me);
            }        
        }
    }
    
    @PUT
    @Path("/{id}/permissions")
    @Consumes(MediaType.APPLICATION_JSON)
    public ApiResponse setTargetPermissions(@Context RequestContext c,
            @PathParam("id") String targetId, 
            FullPermissions newPerms) {
		try {
			// Unlike the other handlers, exceptions here are only printed and collapse to a plain
			// FAIL instead of carrying their own result code.
			ResultCode rc = manager().applyPermissionSpec(c.get(), targetId, newPerms);            
			return new ApiResponse(rc);

		} catch (ServiceException se) {
			se.printStackTrace();

		} catch (ManagerException e) {
			e.printStackTrace();
		}

		return new ApiResponse(ResultCode.FAIL);
    }    
    
    @GET
    @Path("/{id}/activePerms")
    public ApiResponse getActivePermission(@Context RequestContext c,
            @PathParam("id") String targetId, 
            @QueryParam("uid") String userId) {
        // Omitting uid means "the calling user", resolved from the session.
        if (userId == null) {
            userId = ServerMain.getSessionManager().getUserIdBySessionId(c.get());
        }
        
        try {
            Perm perm = manager().getActivePermission(c.get(), userId, targetId);
            if (perm != null) {
                return new ApiResponse("perm", perm.getValue());
            } else {
                return new ApiResponse(ResultCode.SUCCESS);
            }
        } catch (ManagerException me) {
            return new ApiResponse(me);
        }
    }
    
    @GET
    @Path("/permissionsInBatch")
    public ApiResponse getPermissionsInBatch(@Context RequestContext c,
            @QueryParam("filter") @DefaultValue("all") String filter) {
        
        try {
            // filter defaults to "all" and is passed to the manager unchanged.
            FullPermissions[] perms = manager().getTargetPermissions(c.get(), filter);
			return new ApiResponse(perms);
			
		} catch (ManagerException e) {
			return new ApiResponse(e);
		}
    }

    @PUT
    @Path("/permissionsInBatch")
    public ApiResponse setPermissionsInBatch(@Context RequestContext c,
            FullPermissions[] perms) {

        try {
            // An absent or empty array returns NOTHING_TO_DO without calling the manager.
            if (perms == null || perms.length == 0) {
                return new ApiResponse(ResultCode.NOTHING_TO_DO);
            }

            ResultCode rc = manager().setTargetPermissions(c.get(), perms);
            return new ApiResponse(rc);

        } catch (ManagerException e) {
			return new ApiResponse(e);
		}
    }
    
    @GET
    @Path("/favorites")
    public ApiResponse getFavorites(@Context RequestContext c,
            @QueryParam("userId") @DefaultValue("") String userId) {
        
        try {
            // userId defaults to an empty string and is passed through unchanged; the manager
            // decides which user it stands for.
            DeviceTarget[] favs = manager().getTargetsForSession(c.get(), userId);
            return new ApiResponse("favorites", favs);

        } catch (ManagerException e) {
            return new ApiResponse(e);
        }
    }
    
    @POST
    @Path("/favorites/{id}")
    public ApiResponse addFavorite(@Context RequestContext c,
            @PathParam("id") String targetId,
            @QueryParam("userId") @DefaultValue("") String userId) {
        
        ResultCode rc;
        try {
            // Failures are turned into their result code, so this endpoint always answers with a
            // bare ResultCode. The same holds for removeFavorite below.
            rc = manager().addFavorite(c.get(), userId, targetId);
        } catch (ManagerException e) {
            rc = e.getResultCode();
        }
        return new ApiResponse(rc);
    }
    
    @DELETE
    @Path("/favorites/{id}")
    public ApiResponse removeFavorite(@Context RequestContext c,
            @PathParam("id") String targetId,
            @QueryParam("userId") @DefaultValue("") String userId) {
        
        ResultCode rc;
        try {
            rc = manager().removeFavorite(c.get(), userId, targetId);
        } catch (ManagerException e) {
            rc = e.getResultCode();
        }
        return new ApiResponse(rc);
    }
}
