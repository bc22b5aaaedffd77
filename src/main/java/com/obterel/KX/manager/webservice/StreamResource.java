/*
 * REST endpoints under /stream that discover video devices on a network and list, add, read,
 * update and delete stream entries together with their permissions and credentials. Every stream
 * is a DeviceConfig of type 4 tied to a location id: add and discovery stamp the server's local
 * location id, while updates check that the given location exists. Handlers pass the caller's
 * session value from the request context to the facade and turn ManagerException, and
 * ServiceException when listing, into ApiResponse result codes. Updates go read, modify, write:
 * fetch the stored stream, apply the changes onto it, then hand the merged object to updateDevice.
 */
package com.obterel.KX.manager.webservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

import app.devicedb.ServiceException;
import app.manager.facade.QueryParams;
import app.vm.DeviceConfig;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.security.FullPermissions;
import discovery.AtenDeviceInfo;
import discovery.AtenDiscoverer;
import discovery.OnvifDeviceInfo;
import discovery.OnvifDiscoverer;
import encoding.StringUtils2;
import rest.ApiResponse;
import rest.BaseResource;
import rest.RequestContext;

@Path("/stream")
public class StreamResource extends BaseResource {

    /**
     * Keys read from the JSON body of the discovery request, each with an empty string as default.
     */
    private static final String PARAM_PROTOCOL = "protocol"; /* ATEN / ONVIF */
    private static final String PARAM_METHOD = "method";
    private static final String PARAM_START_IP = "start_ip";
    private static final String PARAM_END_IP = "end_ip";
    private static final String PARAM_NAME = "name";
    private static final String PARAM_URL = "url";
    private static final String PARAM_PORT = "port";
    private static final String PARAM_STREAM_KEY = "stream_key";
    private static final String PARAM_USERNAME = "username";
    private static final String PARAM_PASSWORD = "password";

    @POST
    @Path("/discovery")
    public ApiResponse discoverDevices(@Context RequestContext q, Map<String, String> params) {
        try {
            String protocol = StringUtils2.getOrDefault(params, PARAM_PROTOCOL, "");
            String method = StringUtils2.getOrDefault(params, PARAM_METHOD, "");
            String startIp = StringUtils2.getOrDefault(params, PARAM_START_IP, "");
            String endIp = StringUtils2.getOrDefault(params, PARAM_END_IP, "");
            String name = StringUtils2.getOrDefault(params, PARAM_NAME, "");
            String url = StringUtils2.getOrDefault(params, PARAM_URL, "");
            String port = StringUtils2.getOrDefault(params, PARAM_PORT, "");
            String streamKey = StringUtils2.getOrDefault(params, PARAM_STREAM_KEY, "");
            String username = StringUtils2.getOrDefault(params, PARAM_USERNAME, "");
            String password = StringUtils2.getOrDefault(params, PARAM_PASSWORD, "");
            
            List<DeviceConfig> deviceConfigList = new ArrayList<>();
            // The protocol match ignores case; any other value, including empty, skips both scans
            // and returns an empty "streams" list.
            if (StringUtils.equalsIgnoreCase(protocol, "ONVIF")) {
                OnvifDiscoverer discoverer = new OnvifDiscoverer();
                // Scans from startIp to endIp; each device found becomes an unsaved DeviceConfig
                // of type 4 with connection type 9 and port 0, placed at the server's local
                // location.
                List<OnvifDeviceInfo> infoList = discoverer.discover(startIp, endIp);
                for (int i = 0; i < infoList.size(); i++) {
                    OnvifDeviceInfo deviceInfo = infoList.get(i);
                    // The per-device try lets one failing record be logged and skipped while the
                    // other results are kept.
                    try {
                        DeviceConfig deviceConfig = new DeviceConfig();
                        deviceConfig.setType(4);
                        deviceConfig.setConType(9);
                        deviceConfig.setPort(0);
                        deviceConfig.setLocID(ServerMain.getDeviceManager().getCurrentAccountId());
                        deviceConfig.setIp(deviceInfo.getIp());
                        deviceConfig.setModelName(deviceInfo.getModel());
                        deviceConfig.setName(deviceInfo.getName());
                        // Serial, manufacturer and version are packed into one description string,
                        // e.g. "S/N:123; Manufacturer:X; Version:1.0".
                        deviceConfig.setDescription("S/N:" + deviceInfo.getSerial() + "; Manufacturer:"
                                + deviceInfo.getManufacturer() + "; Version:" + deviceInfo.getVersion());
                        deviceConfigList.add(deviceConfig);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
            else if (StringUtils.equalsIgnoreCase(protocol, "ATEN")) {
                AtenDiscoverer discoverer = new AtenDiscoverer();
                // Results are keyed by IP address, so each address yields at most one device info.
                HashMap<String, AtenDeviceInfo> deviceInfos = discoverer.discover(startIp, endIp);
                for (String ip : deviceInfos.keySet()) {
                    AtenDeviceInfo deviceInfo = deviceInfos.get(ip);

                    String modelNameOriginal = deviceInfo.getModelName();
                    String modelNameDef = deviceInfo.getName();
                    // A device is kept only when its reported model name equals a MODEL_PATTERNS
                    // key, ignoring case, and its device name fully matches that key's regular
                    // expression; devices failing either check are dropped.
                    for (String key : AtenDiscoverer.MODEL_PATTERNS.keySet()) {
                        if (StringUtils.equalsIgnoreCase(key, modelNameOriginal)) {
                            if (Pattern.compile(AtenDiscoverer.MODEL_PATTERNS.get(key)).matcher(modelNameDef).matches()) {
                                try {
                                    DeviceConfig deviceConfig = new DeviceConfig();
                                    deviceConfig.setType(4);
                                    // ATEN devices get connection type 10 and a fixed port 443,
                                    // unlike the ONVIF branch, and an empty description.
                                    deviceConfig.setConType(10);
                                    deviceConfig.setPort(443);
                                    deviceConfig.setLocID(ServerMain.getDeviceManager().getCurrentAccountId());
                                    deviceConfig.setIp(deviceInfo.getIp());
                                    deviceConfig.setModelName(deviceInfo.getModelName());
                                    deviceConfig.setName(deviceInfo.getName());
                                    deviceConfig.setDescription("");
                                    deviceConfigList.add(deviceConfig);
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }

            // The request parameters are returned under "echo" next to the discovered entries.
            return new ApiResponse("streams", deviceConfigList, "echo", params);
        } catch (Exception e) {
            // A failure outside the per-device blocks, such as one thrown by a discoverer,
            // collapses into a plain FAIL code with no detail.
            return new ApiResponse(ResultCode.FAIL);
        }
    }

    @GET()
    @Path("/list")
    public ApiResponse listStreams(@Context RequestContext q, @Context HttpServletRequest r) {
        try {
            // Type 4 is the type that addStream and discovery assign, so this lists only stream
            // entries.
            DeviceConfig[] streams = getFacade().getVmsByType(q.get(), 4);
            return new ApiResponse("streams", streams);
        } catch (ServiceException se) {
            return new ApiResponse(se.getResultCode());
        }
        catch (ManagerException me) {
            return new ApiResponse(me);
        }
    }

    @POST
    @Path("/add")
    public ApiResponse addStream(@Context RequestContext q, DeviceConfig config) {
        try {
            // Client-supplied type and location are overwritten, so every added stream is type 4
            // at the server's local location whatever the request body says.
            int locId = ServerMain.getDeviceManager().getCurrentAccountId();
            config.setType(4);
            config.setLocID(locId);

            DeviceConfig rcf = getFacade().addVm(q.get(), config);
            return new ApiResponse("stream", rcf);
        } catch (ManagerException e) {
            // Only the exception's result code is returned here, whereas getStream wraps the whole
            // exception.
            return new ApiResponse(e.getResultCode());
        }
    }

    @DELETE
    @Path("/{streamIds}")
    public ApiResponse deleteStreams(@Context RequestContext q, @PathParam("streamIds") String streamIds) {
        try {
            // The path segment is handed to the facade as is, without being split or parsed here.
            ResultCode rc = getFacade().deleteVms(q.get(), streamIds);
            return new ApiResponse(rc);
        } catch (ManagerException e) {
            return new ApiResponse(e.getResultCode());
        }
    }

    @GET
    @Path("/{streamId}")
    public ApiResponse getStream(@Context RequestContext q, @PathParam("streamId") String streamId) {
        try {
            DeviceConfig config = getFacade().getVm(q.get(), streamId);
            if (config != null) {
                return new ApiResponse("stream", config);
            }
            // A missing stream is reported as a generic FAIL, not the VMCN_NOT_EXIST code that the
            // update handlers use.
            return new ApiResponse(ResultCode.FAIL);
        } catch (ManagerException e) {
            return new ApiResponse(e);
        }
    }

    @PUT
    @Path("/{streamId}")
    public ApiResponse updateStream(@Context RequestContext q, @PathParam("streamId") String streamId, DeviceConfig config) {
        try {
            // Unlike addStream, an update keeps the client's location id, but answers
            // PARAMETERS_ERROR when no such location exists; the id is passed as text, e.g. 2
            // becomes "2".
            int locId = config.getLocID();
            if (ServerMain.getDeviceManager().getAccountById(null, String.valueOf(locId)) == null) {
                return new ApiResponse(ResultCode.PARAMETERS_ERROR);
            }

            DeviceConfig originalConfig = getFacade().getVm(q.get(), streamId);
            if (originalConfig == null) {
                return new ApiResponse(ResultCode.VMCN_NOT_EXIST);
            }
            // Changes are merged into the stored record rather than saving the request body
            // directly, so any field copyFrom does not overwrite keeps its stored value.
            originalConfig.copyFrom(config);

            DeviceConfig resultConfig = getFacade().updateVm(q.get(), originalConfig);
            // A null result from updateDevice is treated as failure.
            if (resultConfig != null) {
                return new ApiResponse(ResultCode.SUCCESS);
            }
            return new ApiResponse(ResultCode.FAIL);
        } catch (ManagerException e) {
            return new ApiResponse(e);
        }
    }

    @PUT
    @Path("/{streamId}/keypair")
    public ApiResponse updateKeypair(@Context RequestContext q, @PathParam("streamId") String streamId,
            @Context UriInfo ui) {
        // Fields to change arrive as query parameters, e.g. ?locID=2.
        MultivaluedMap<String, String> params = ui.getQueryParameters();
        // RID is removed before the pairs are applied, so it is never written into the stream; if
        // nothing else remains, the call succeeds without reading or saving the stream.
        params.remove("RID");
        if (params.size() == 0) {
            return new ApiResponse(ResultCode.SUCCESS);
        }
        QueryParams rawParam = new QueryParams(params);

        // locID is checked only when present, using the same PARAMETERS_ERROR rule as
        // updateStream.
        if (rawParam.containsKey("locID")) {
            String locID = rawParam.get("locID");
            try {
                if ((ServerMain.getDeviceManager()).getAccountById(null, locID) == null) {
                    return new ApiResponse(ResultCode.PARAMETERS_ERROR);
                }
            } catch (ManagerException managerException) {
                return new ApiResponse(managerException);
            }
        } 
        
        try {
            DeviceConfig originalConfig = getFacade().getVm(q.get(), streamId);
            if (originalConfig == null) {
                return new ApiResponse(ResultCode.VMCN_NOT_EXIST);
            }
            // The remaining key/value pairs are applied onto the stored record, which is then
            // saved through the same updateDevice path as a full update.
            originalConfig.setDatabyKeyPair(rawParam);
            DeviceConfig resultConfig = getFacade().updateVm(q.get(), originalConfig);
            if (resultConfig != null) {
                return new ApiResponse(ResultCode.SUCCESS);
            }
            return new ApiResponse(ResultCode.FAIL);
        } catch (ManagerException e) {
            return new ApiResponse(e);
        }
    }

    @GET
    @Path("/{id}/permissions")
    public ApiResponse getPermissions(@Context RequestContext q, @PathParam("id") String vmcnId) {
        try {
            FullPermissions permissions = getFacade().getVmPermission(q.get(), vmcnId);
            // A null permission set still yields SUCCESS, just without a "permissions" field.
            if (permissions != null) {
                return new ApiResponse("permissions", permissions);
            }
            return new ApiResponse(ResultCode.SUCCESS);
        } catch (ManagerException e) {
            return new ApiResponse(e);
        }
    }

    @GET
    @Path("/permissionsInBatch")
    public ApiResponse getPermissionsInBatch(@Context RequestContext q) {
        try {
            FullPermissions[] permissions = getFacade().getVmPermissions(q.get());
            // The array is passed without a field name, unlike the other handlers here.
            return new ApiResponse(permissions);
        } catch (ManagerException e) {
            return new ApiResponse(e);
        }
    }

    @PUT
    @Path("/permissionsInBatch")
    public ApiResponse updatePermissionsInBatch(@Context RequestContext q, FullPermissions[] fullPermissions) {
        try {
            // A null or empty body returns NOTHING_TO_DO before the facade is called.
            if (fullPermissions == null || fullPermissions.length == 0) {
                return new ApiResponse(ResultCode.NOTHING_TO_DO);
            }

            ResultCode rc = getFacade().updatePermissions(q.get(), fullPermissions);
            return new ApiResponse(rc);
        } catch (ManagerException e) {
            return new ApiResponse(e);
        }
    }

    @GET
    @Path("/credentials")
    public ApiResponse getCredentials(@Context RequestContext q) {
        try {
            List<HashMap<String, String>> list = getFacade().getHashMapList(q.get());
            // With no stored credentials, the reply holds one placeholder entry, so the client
            // never receives an empty list.
            if (list == null || list.isEmpty()) {
                list = new ArrayList<>();

                list.add(new DefaultCredential(this));
            }
            return new ApiResponse("credentials", list);
        } catch (Exception e) {
            // This handler and addCredentials catch every Exception, not only ManagerException.
            return new ApiResponse(e);
        }
    }

    @POST
    @Path("/credentials")
    public ApiResponse addCredentials(@Context RequestContext q, List<HashMap<String, String>> list) {
        try {
            getFacade().setHashMapList(q.get(), list);

            // SUCCESS is reported whenever the facade call returns without throwing.
            return new ApiResponse(ResultCode.SUCCESS);
        } catch (Exception e) {
            return new ApiResponse(e);
        }
    }

}
