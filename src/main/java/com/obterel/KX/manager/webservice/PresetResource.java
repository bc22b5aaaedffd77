/*
 * Exposes REST endpoints under /devices/presets that turn HTTP requests into calls on the manager
 * from getManager(), wrapping each result, result code or exception in an ApiResponse. Preset
 * create and update both go through savePreset, which writes the device, dispatches a wall layout
 * for video walls, then attaches permissions and schedules and returns the re-read preset details
 * with any non-success codes appended. The two command endpoints map a connectType keyword to an
 * integer code carried in a DeviceProperties and pass it to routePreset or applyOperationSetFor.
 * Schedule and polling endpoints forward to the manager with little checking of their own.
 */
package com.obterel.KX.manager.webservice;

import com.obterel.KX.manager.devices.DeviceScheduleConfig;
import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.devices.PollingEntry;
import com.obterel.KX.manager.devices.PresetEntry;
import com.obterel.KX.manager.devices.DeviceSubBase;
import com.obterel.KX.manager.devices.EntityView;
import com.obterel.KX.manager.devices.DeviceProperties;
import com.obterel.KX.manager.devices.AccessMode;
import com.obterel.KX.manager.session.SourceRef;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import app.devicedb.ServiceException;
import app.layout.OperationSet;
import rest.ApiResponse;
import rest.BaseResource;
import rest.RequestContext;
import app.scheduler.Schedule;

import java.util.List;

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

import org.codehaus.jackson.map.annotate.JsonView;

/**
 * Under JAX-RS matching, literal path segments win over templates, so /schedules, /polling/list
 * and /{id}/schedules reach their own methods rather than /{id} or /{id}/{connectType}.
 */
@Path("/devices/presets")
public class PresetResource extends BaseResource{

        /**
         * Gets the specified device preset.  This GET request
         * can be used to retrieve information that can then be
         * manipulated by the client app using PUT.
         * 
         * @param session
         * @param id
         */
        @GET
        @Path("/{id}")
        public ApiResponse getPreset(@Context RequestContext session, @PathParam("id") String id){
                // A null result from getPresetDetails is reported as FAIL rather than as an empty
                // body, so a client can tell a missing preset from a found one.
                try {
                        PresetEntry preset = getManager().getPresetDetails(session.get(), id);
                        if(preset != null)
                                return new ApiResponse(preset);
                        else
                                return new ApiResponse(ResultCode.FAIL);
                } catch (ManagerException e) {
                        e.printStackTrace();
                        // The whole exception goes into the response here, while listPresets
                        // passes only its result code.
                        return new ApiResponse(e);
                }
        }
        
        
        
        /**
         * Gets a list of all of the known device presets that the user
         * can access to.
         * Example:  /devices/presets?type=1
         * 
         * @param session
         * @param type
         */
        @GET
        public ApiResponse listPresets(@Context RequestContext session, @QueryParam("type") @DefaultValue("0") int type){
                // type defaults to 0 when the query parameter is absent and is forwarded
                // unchanged, so /devices/presets?type=1 asks getPresetsByType for type 1.
                try {
                        Device[] presets =  getManager().getPresetsByType(session.get(), type);
                        return new ApiResponse("presets",presets);
                } catch (ServiceException e) {
                        e.printStackTrace();
                        return new ApiResponse(e.getResultCode());
                } catch (ManagerException e) {
                        // Both exception kinds are reduced to their result code; only
                        // ServiceException is logged first.
                        return new ApiResponse(e.getResultCode());
                }
        }
        
        /**
         * Creates (isNew) or updates a preset, then applies the submitted
         * permissions and schedules to it.
         */
        private ApiResponse savePreset(String session, String id, DeviceScheduleConfig preset, boolean isNew){
                try {
                        // On update, current first holds the stored preset, then whatever save or
                        // create returned. On create it stays null if creation returns null or the
                        // body carries no device.
                        Device current = null;
                        // These stay null unless the matching section is in the body, which keeps
                        // them out of the response.
                        ResultCode permresult = null;
                        ResultCode schedresult = null;

                        if(preset == null)
                                return new ApiResponse(ResultCode.INPUT_MISSING_OR_INVALID);

                        // On update the stored preset is fetched first. It serves as the existence
                        // check and as the baseline for the kind-change and comparePriority checks
                        // below.
                        if(!isNew){
                                current = getManager().getPreset(session, id);
                        }
                        if(!isNew && current == null){
                                return new ApiResponse(ResultCode.FAIL);
                        }

                        // The device section is optional. On update, a body with only perm or
                        // schedule skips the device write and applies those to the stored preset.
                        if(preset.preset != null){
                                Device d = preset.preset;
                                // Before saving, a video wall's defaultLayoutId is set from its
                                // kind: 3 when getDevKtype is MIX, compared ignoring case, and 1
                                // otherwise. This overwrites any value the client sent.
                                if(d.isVideoWall()){
                                        if(d.getDevKtype().equalsIgnoreCase("MIX"))
                                                d.getTvwallParams().defaultLayoutId = 3;
                                        else
                                                d.getTvwallParams().defaultLayoutId = 1;
                                }

                                if(!isNew){
                                        // The body id must equal the path id. A PUT to
                                        // /devices/presets/A carrying id B is rejected before
                                        // anything is written.
                                        if(!d.getId().equals(id)){
                                                return new ApiResponse(ResultCode.INPUT_MISSING_OR_INVALID);
                                        }

                                        // Check for kind of device changing
                                        if(!current.getDevKtype().equalsIgnoreCase(d.getDevKtype()) && d.getTvwallParams() !=null){
                                                // When the stored and submitted kinds differ, the
                                                // submitted current layout id is set to 0 before
                                                // saving, e.g. a stored MIX preset resubmitted as
                                                // another kind.
                                                d.getTvwallParams().setCurrentLayoutId(0);
                                        }

                                        // only update when the submitted preset differs
                                        if(current.comparePriority(d) != 0){
                                                // current becomes savePreset's return. When
                                                // comparePriority gives 0, no write happens and
                                                // current remains the stored preset, which still
                                                // receives perm and schedules.
                                                current = getManager().savePreset(session, d);
                                        }
                                }
                                else{
                                        // A null return from createPreset leaves current null,
                                        // which leads to CREATE_TARGET_ERROR below.
                                        current = getManager().createPreset(session, d);
                                }
                        }

                        if(current != null){
                                if(current.isVideoWall()){
                                        // Dispatch happens for any video wall that current holds,
                                        // including an unchanged one where no device write took
                                        // place on this request.
                                        ServerMain.getDeviceManager().dispatchWallLayout((Object)current);
                                }
                        }

                        if( current != null)
                        {
                                // devid is the id of the device the manager returned, so
                                // permissions and schedules attach to that id rather than to one
                                // taken from the body.
                                String devid = current.getId();
                                if(preset.perm != null){
                                        permresult = getManager().applyAccessPolicy(session, devid, preset.perm);
                                }
                                if(preset.schedule != null){
                                        // schedresult starts as SUCCESS and only failures
                                        // overwrite it, so a later success does not clear an
                                        // earlier failure. With several failures the last one
                                        // wins, e.g. FAIL from schedule 0 and then an exception
                                        // code from schedule 1 leaves the exception's code.
                                        schedresult = ResultCode.SUCCESS;
                                        for(int i=0; i < preset.schedule.length; i++){
                                                Schedule s = preset.schedule[i];
                                                try{
                                                        if(s != null){
                                                                // Each schedule is bound to this preset, and its
                                                                // SchdIndex is set to -1 before addSchedule, so any
                                                                // index supplied in the body is discarded.
                                                                s.addPreset(devid);
                                                                s.SchdIndex = -1;
                                                                if( getManager().addSchedule(session, s) == null )
                                                                        schedresult = ResultCode.FAIL;
                                                        }
                                                        else{
                                                                // A null array entry stops the request with
                                                                // INPUT_MISSING_OR_INVALID. The device write,
                                                                // permissions and earlier schedules in the array
                                                                // have already been applied by then.
                                                                return new ApiResponse(ResultCode.INPUT_MISSING_OR_INVALID);
                                                        }
                                                }
                                                catch(ManagerException e){
                                                        // Just report schedule failure as
                                                        // final status
                                                        schedresult = e.getResultCode();
                                                }
                                        }
                                }
                                // The response body is re-read through getPresetDetails rather
                                // than built from current.
                                PresetEntry entry = getManager().getPresetDetails(session, devid);
                                ApiResponse r =  new ApiResponse(entry);
                                // SUCCESS codes are dropped so that only non-success permission
                                // and schedule codes are appended. A fully successful save returns
                                // just the entry.
                                if(permresult == ResultCode.SUCCESS)
                                        permresult = null;
                                if(schedresult ==ResultCode.SUCCESS)
                                        schedresult= null;
                                if(permresult != null)
                                        r.addResult(permresult);
                                if(schedresult != null)
                                        r.addResult(schedresult);
                                return r;
                        }
                        else{
                                // Reached when createPreset returned null, or on create when the
                                // body had no device section.
                                return new ApiResponse(ResultCode.CREATE_TARGET_ERROR);
                        }
                } catch (ManagerException e) {
                        // This catches ManagerException from every manager call above except
                        // addSchedule, whose failures are folded into schedresult inside the loop.
                        return new ApiResponse(e);
                }

        }

        /**
         * Creates a device preset.
         * 
         * @param session
         * @param preset
         */
        @POST
        @Consumes(MediaType.APPLICATION_JSON)
        public ApiResponse createPreset(@Context RequestContext session, DeviceScheduleConfig preset){
                // The id argument is null because the create path never reads it.
                return savePreset(session.get(), null, preset, true);
        }

        /**
         * Update an existing preset.
         * 
         * @param session
         * @param id
         * @param preset
         */
        @PUT
        @Path("/{id}")
        @Consumes(MediaType.APPLICATION_JSON)
        public ApiResponse updatePreset(@Context RequestContext session, @PathParam("id") String id,
                        DeviceScheduleConfig preset){
                // The path id goes to savePreset, which checks it against the body's device id and
                // loads the stored preset with it.
                return savePreset(session.get(), id, preset, false);
        }

        /**
         * Deletes the specified preset.
         * 
         * @param session
         * @param id
         */
        @DELETE
        @Path("/{id}")
        public ApiResponse deletePreset(@Context RequestContext session, @PathParam("id") String id){
                try {
                        // The response carries the device that removePreset returned, under the
                        // key Preset.
                        Device dev = getManager().removePreset(session.get(), id);
                        return new ApiResponse("Preset",dev);
                } catch (ManagerException e) {
                        return new ApiResponse(e.getResultCode());
                }
        }


        /**
         * Send a preset command
         * 
         * connectType should be one of the following :
         * cmdLock, cmdConnect, connect, cmdRelease, cmdBackToOSD,
         * cmdDisconnect, disconnect, cmdLogout
         * 
         * @param session
         * @param deviceId
         * @param connectType
         * @param mode
         * @param target
         */
        @GET
        @Path("/{id}/{connectType}")
        public ApiResponse sendPresetCommand(@Context RequestContext session,
                        @PathParam("id") String deviceId,
                        @PathParam("connectType") String connectType,
                        @QueryParam("mode") String mode, // to specify an access mode
                        @QueryParam("target") String target
        ){
                // A null or unrecognised connectType returns NOTHING_TO_DO without calling the
                // manager.
                ResultCode r = ResultCode.NOTHING_TO_DO;
                try{
                        if(connectType == null){
                                return new ApiResponse(r);
                        }
                        else{
                                // In this GET variant cmdLock, cmdConnect and connect all map to
                                // 1. The PUT variant below gives cmdConnect and connect their own
                                // code 5.
                                int cmdValue=0;
                                if(connectType.equals("cmdLock") ||
                                                connectType.equals("cmdConnect")||connectType.equals("connect") ){
                                        cmdValue = 1;
                                }
                                else if(connectType.equals("cmdRelease") ){
                                        cmdValue = 2;
                                }
                                else if(connectType.equals("cmdBackToOSD") ||
                                                connectType.equals("cmdDisconnect") || connectType.equals("disconnect")){
                                        cmdValue = 3;
                                }
                                else if(connectType.equals("cmdLogout")){
                                        cmdValue = 4;
                                }
                                else{
                                        return new ApiResponse(r);
                                }
                                // The command travels in a fresh DeviceProperties. Its name holds
                                // the session string and setLocationId holds the command code,
                                // e.g. cmdRelease puts 2 there.
                                DeviceProperties prop = new DeviceProperties();
                                // Without a mode query parameter the access mode is set to null
                                // rather than to a default AccessMode.
                                AccessMode dmode = (mode != null) ? new AccessMode(mode): null;
                                prop.setAccessMode(dmode);
                                prop.setName(session.get());
                                prop.setLocationId(Integer.valueOf(cmdValue));

                                // routePreset's result code becomes the response, replacing
                                // NOTHING_TO_DO.
                                r = getManager().routePreset(prop, deviceId, target);
                        }
                } catch (ManagerException e) {
                        return new ApiResponse(e);
                }
                return new ApiResponse(r);
        }


        /**
         * This is the same keyword handling as the GET command endpoint, but it sends the request
         * body's OperationSet through applyOperationSetFor and can report which permission was
         * refused.
         */
        @PUT
        @Path("/{id}/{connectType}")
        public ApiResponse sendPresetCommandAuthorized(@Context RequestContext session,
                        @PathParam("id") String id,
                        @PathParam("connectType") String connectType,
                        @QueryParam("mode") String mode, // to specify an access mode
                        OperationSet opSet){
                ResultCode r = ResultCode.NOTHING_TO_DO;
                // FYI, id identifies the preset
                try{
                        if(connectType == null){
                                return new ApiResponse(r);
                        }
                        else{
                                int cmdValue=0;
                                // Here only cmdLock maps to 1; cmdConnect and connect are handled
                                // separately further down.
                                if(connectType.equals("cmdLock")  ){
                                        cmdValue = 1;
                                }
                                else if(connectType.equals("cmdRelease") ){
                                        cmdValue = 2;
                                }
                                else if(connectType.equals("cmdBackToOSD") ||
                                                connectType.equals("cmdDisconnect") || connectType.equals("disconnect")){
                                        cmdValue = 3;
                                }
                                else if(connectType.equals("cmdLogout")){
                                        cmdValue = 4;
                                }
                                else if(connectType.equals("cmdConnect")||connectType.equals("connect") ){
                                        cmdValue = 5;
                                }
                                else{
                                        return new ApiResponse(r);
                                }
                                DeviceProperties prop = new DeviceProperties();
                                AccessMode dmode = (mode != null) ? new AccessMode(mode): null;
                                prop.setAccessMode(dmode);
                                prop.setName(session.get());
                                prop.setLocationId(Integer.valueOf(cmdValue));

                                // The returned SourceRef carries both the result code, read with
                                // getSource, and an index used in the NOT_AUTHORIZED response.
                                SourceRef source = getManager().applyOperationSetFor(prop, id, opSet);

                                r = source.getSource();
                                // For NOT_AUTHORIZED the response adds the SourceRef index under
                                // the key permission, e.g. index 2 gives permission 2. Any other
                                // code is returned plain.
                                if( r == ResultCode.NOT_AUTHORIZED){
                                        return new ApiResponse(ResultCode.NOT_AUTHORIZED,"permission",
                                                        Integer.valueOf(source.getIndex()));
                                }
                        }

                } catch (ManagerException e) {
                        return new ApiResponse(e);
                }
                return new ApiResponse(r);
        }

        /*  Schedule stuff : */

        @GET
        @Path("/schedules")
        public ApiResponse listSchedules(@Context RequestContext session){
                try{
                        // These are the schedules getSchedules returns for this session, not
                        // limited to one preset.
                        Schedule[] schedules = getManager().getSchedules(session.get());
                        return new ApiResponse("schedules", schedules);

                }
                catch(ManagerException e){
                        return new ApiResponse(e);
                }
        }


        /**
         * Gets all schedules for a preset.
         * 
         * @param session
         * @param presetId
         */
        @GET
        @Path("/{id}/schedules")
        public ApiResponse listPresetSchedules(@Context RequestContext session, @PathParam("id") String presetId){
                try{
                        // The path id is passed as the preset id, so /devices/presets/P1/schedules
                        // asks findSchedules for P1.
                        Schedule[] schedules = getManager().findSchedules(session.get(), presetId);
                        return new ApiResponse("schedules", schedules);
                }
                catch(ManagerException e){
                        return new ApiResponse(e);
                }
        }

        /**
         * Creates and installs a new schedule.
         * 
         * Returns the created schedule.
         */
        @POST
        @Path("/schedules")
        @Consumes(MediaType.APPLICATION_JSON)
        public ApiResponse createSchedule(@Context RequestContext session, Schedule s){
                try{
                        if(s == null)
                                return new ApiResponse(ResultCode.INPUT_MISSING_OR_INVALID);
                        // The body's SchdIndex is passed through as sent, unlike savePreset, which
                        // forces it to -1. A null return from addSchedule becomes FAIL.
                        s = getManager().addSchedule(session.get(), s);
                        if( s != null)
                                return new ApiResponse("schedule", s);
                        return new ApiResponse(ResultCode.FAIL);
                }
                catch(ManagerException e){
                        return new ApiResponse(e);
                }
        }



        /**
         * Updates a schedule; the path id must match the schedule's SchdIndex.
         * 
         * Returns the updated schedule
         */
        @PUT
        @Path("/schedules/{schdid}")
        @Consumes(MediaType.APPLICATION_JSON)
        public ApiResponse updateSchedule(@Context RequestContext session, @PathParam("schdid") int schdid,  Schedule s){
                // The path id must equal the body's SchdIndex, e.g. a PUT to /schedules/7 with
                // SchdIndex 5 is rejected before updateSchedule is called.
                try{	if(s == null || s.SchdIndex != schdid)
                        return new ApiResponse(ResultCode.INPUT_MISSING_OR_INVALID);

                s = getManager().updateSchedule(session.get(), s);
                if( s != null)
                        return new ApiResponse("schedule", s);
                return new ApiResponse(ResultCode.FAIL);
                }
                catch(ManagerException e){
                        return new ApiResponse(e);
                }
        }

        @DELETE
        @Path("/schedules/{schdid}")
        public ApiResponse deleteSchedule(@Context RequestContext session, @PathParam("schdid") int schdId){
                try {
                        // The removed schedule is returned. On error only the result code is kept,
                        // not the exception.
                        Schedule r = getManager().removeSchedule(session.get(), schdId);
                        return new ApiResponse("schedule", r);
                } catch (ManagerException e) {
                        return new ApiResponse(e.getResultCode());
                }
        }
        
        /*  Polling stuff : */
        
        @POST
        @Path("/polling/add")
        @Consumes(MediaType.APPLICATION_JSON)
        @JsonView(DeviceSubBase.class)
        public ApiResponse addPolling(@Context RequestContext session, PollingEntry model) {
                // The polling endpoints catch any Exception, log it where they print, and fall
                // through to FAIL. A null return from savePollingEntry also ends in FAIL.
                try {
                        if(model == null) return new ApiResponse(ResultCode.INPUT_MISSING_OR_INVALID);
                        model = getManager().savePollingEntry(model);
                        if( model != null )
                                return new ApiResponse("polling", model);
                } catch (Exception e){
                        e.printStackTrace();
                }
                return new ApiResponse(ResultCode.FAIL);
        }
        
        /**
         * Jackson's JsonView limits the serialized fields to those in the DeviceSubBase view,
         * while listPolling uses EntityView instead.
         */
        @GET
        @Path("/polling/{id}")
        @JsonView(DeviceSubBase.class)
        public ApiResponse getPolling(@Context RequestContext session, @PathParam("id") String id){
                try {
                        // A null entry is returned as-is under polling. Only exceptions turn into
                        // FAIL, and these are not logged.
                        PollingEntry entry = getManager().getPollingEntry(id);
                        return new ApiResponse("polling", entry);
                } catch (Exception e) {
                        return new ApiResponse(ResultCode.FAIL);
                }
        }
        
        @GET
        @Path("/polling/list")
        @JsonView(EntityView.class)
        public ApiResponse listPolling(@Context RequestContext session){
                try {
                        // This listing is serialized with the EntityView view, so its fields can
                        // differ from the single-entry endpoints that use DeviceSubBase.
                        PollingEntry[] entries = getManager().getPollingEntries();
                        return new ApiResponse("polling", entries);
                } catch (Exception e) {
                        return new ApiResponse(ResultCode.FAIL);
                }
        }
        
        @PUT
        @Path("/polling/update")
        @Consumes(MediaType.APPLICATION_JSON)
        @JsonView(DeviceSubBase.class)
        public ApiResponse updatePolling(@Context RequestContext session, PollingEntry model) {
                try {
                        if(model == null) return new ApiResponse(ResultCode.INPUT_MISSING_OR_INVALID);
                        // updatePollingEntry's return replaces model. A null return or any
                        // exception ends in FAIL.
                        model = getManager().updatePollingEntry(model);
                        if( model != null )
                                return new ApiResponse("polling", model);
                } catch (Exception e){
                        e.printStackTrace();
                }
                return new ApiResponse(ResultCode.FAIL);
        }
        
        @DELETE
        @Path("/polling/{id}")
        @JsonView(DeviceSubBase.class)
        public ApiResponse deletePolling(@Context RequestContext session, @PathParam("id") String id) {
                try {
                        // The removed entry comes back under polling. Any exception is logged and
                        // becomes FAIL.
                        PollingEntry entry = getManager().removePollingEntry(id);
                        return new ApiResponse("polling", entry);
                } catch (Exception e){
                        e.printStackTrace();
                }
                return new ApiResponse(ResultCode.FAIL);
        }
        
        @POST
        @Path("/polling/start")
        public ApiResponse startPolling(@Context RequestContext session, List<String> ids) {
                try {
                        // The whole id list goes to the manager in one call. SUCCESS means only
                        // that no exception escaped.
                        getManager().startPollingEntries(ids);
                        return new ApiResponse(ResultCode.SUCCESS);
                } catch (Exception e){
                        e.printStackTrace();
                }
                return new ApiResponse(ResultCode.FAIL);
        }
        
        @POST
        @Path("/polling/stop")
        public ApiResponse stopPolling(@Context RequestContext session, List<String> ids) {
                try {
                        // Same as startPolling: one call with the whole list, and SUCCESS only
                        // when nothing is thrown.
                        getManager().stopPollingEntries(ids);
                    return new ApiResponse(ResultCode.SUCCESS);
            } catch (Exception e){
                    e.printStackTrace();
            }
            return new ApiResponse(ResultCode.FAIL);
        }
        

}
