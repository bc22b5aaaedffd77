/*
 * Provides diagnostic endpoints. They queue a sample receiver event and system messages, set debug
 * options, return probe data, stream a zipped packet capture, and dump internal manager state by
 * name. The constructor pulls shared manager references from ServerMain once per instance, and
 * getObject reads them when it maps an ObjectType name to a single getter. Log reads go through
 * readWrapperLog and readDebugLog. Both build a path from the working directory and the request's
 * "seq" parameter, and check it with isInsideDirectory before opening it. The packet zip is sent
 * through FileDownloadOutput.
 */
package com.obterel.KX.manager.webservice;

import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.ClientProxyRegistry;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.security.PermissionManager;
import com.obterel.KX.manager.session.ConnectedSourcesByTX;
import com.obterel.KX.manager.session.ConnectionManager;
import com.obterel.KX.manager.session.KxSessionManager;

import app.event.EventManager;
import app.event.ReceiverEvent;
import app.event.SystemMessageEvent;
import app.net.AlarmReporter;
import app.net.Probe;
import app.vm.VmManager;

import app.user.UserManager;

import rest.ApiResponse;
import rest.BaseResource;
import rest.RequestContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * This is the test interface only for KX manager.
 *
 */
@Path("/test")
public class TestResource extends BaseResource {

    private EventManager messageSender;
    private DeviceManager deviceManager;
    private VmManager vmcnManager;
    private UserManager userManager;
    private KxSessionManager sessionManager;
    private PermissionManager permissionData;
    private ConnectionManager connectionManager;
    private ClientProxyRegistry cliConnectionManager;

    /**
     * Copies references from ServerMain's static accessors. The authenticator is cast to
     * PermissionManager, so the constructor throws ClassCastException if it is any other type.
     */
    public TestResource() {
        messageSender = ServerMain.getMessageBus();
        deviceManager = ServerMain.getDeviceManager();
        vmcnManager = ServerMain.getVmManager();
        userManager = ServerMain.getUserRegistry();
        sessionManager = ServerMain.getSessionManager();
        permissionData = (PermissionManager) ServerMain.getAuthenticator();
        connectionManager = ServerMain.getSessionRegistry();
        cliConnectionManager = ServerMain.getClientProxyRegistry();
    }

    @GET
    @Path("/replicate/{mode}")
    public ApiResponse replicate(@Context RequestContext c, @PathParam("mode") String mode) {
        if (mode.equals("master") || mode.equals("master")) {
        }
        // Returns SUCCESS for any mode value.
        return new ApiResponse(ResultCode.SUCCESS);
    }


	/**
	 * Test only: queues an add-receiver event for a sample receiver.
	 */
	@GET
	@Path("/2")
	public ApiResponse addTestDevice(@Context RequestContext c, @Context HttpServletRequest servletRequest) {

		RxDevice device = new RxDevice("R0001", "User Station1", "This is a user station1", "", 0, "192.168.1.3", 255, 512, "B1:A1:A2:A3:A4:A5", "192.168.1.1", "192.168.1.1", "192.168.1.1");

		ReceiverEvent re = new ReceiverEvent(261, device);
		// The event is queued only for the calling session, not broadcast.
		messageSender.enqueueForSession(re, c.get());

		return new ApiResponse(ResultCode.SUCCESS);
	}


	/**
	 * get all of the dates which have probes data
	 */

	@GET
	@Path("/probe/dates")
	public ApiResponse getProbeDates(@Context RequestContext c, @Context HttpServletRequest servletRequest){
		ArrayList dates = Probe.getProbeDates();
        
		if(dates == null){
		    // A null list is replaced by an empty one, so clients always receive an array under
		    // "data".
		    return new ApiResponse(ResultCode.SUCCESS, "data", new ArrayList());
		}else{
		    return new ApiResponse(ResultCode.SUCCESS, "data", dates);
		}
	}


	/**
	 * get the probes by the specified date
	 */
	@GET
	@Path("/probe/data")
	public ApiResponse getProbeData(@Context RequestContext c, @Context HttpServletRequest servletRequest, @QueryParam("date") String date){

	    ArrayList probes =  Probe.loadProbes(date);
		// Unlike getProbeDates, a null result here (e.g. a date with no data) is reported as FAIL
		// rather than an empty list.
		if(probes == null){
		    return new ApiResponse(ResultCode.FAIL);
		}else{
		    return new ApiResponse(ResultCode.SUCCESS, "data", probes);
		}
	}


	/**
	 * Queues a system message that names the calling session.
	 */
	@PUT
	@Path("/sysmessage")
	public ApiResponse sendSystemMessage(@Context RequestContext c, @QueryParam("msg") String msg){

	    String sessionId = c.get();

	    // Worked example: session "abc" and msg "hi" give "Session abc says: hi."; a missing msg
	    // prints as "null". The event goes to the general bus queue, not to a single session.
	    String message = String.format("Session %s says: %s.", sessionId, msg);
        SystemMessageEvent me = new SystemMessageEvent(4112, message);

        ServerMain.getMessageBus().enqueue(me);

		return new ApiResponse(ResultCode.SUCCESS);
	}
	
	
	/**
	 * Sets the debug level and passes the perform option to the probes.
	 */
    @PUT
    @Path("/debug")
    public ApiResponse setDebug(@Context RequestContext c, @QueryParam("msc") String msc, @QueryParam("perform") String perform) {
    	String sessionId = c.get();
    	// Returns SUCCESS without checking either value.
    	AlarmReporter.getInstance().setDebugLevel(msc);
    	Probe.ensureDirectory(perform);
    	return new ApiResponse(ResultCode.SUCCESS);
    }

	/**
	 * Streams the zipped packets file.
	 */
	@GET
	@Path("/packets")
	@Produces("application/zip")
	public Response getPackets(@Context RequestContext c) {

		String zipFn = AlarmReporter.getPacketsInZip();
		// An empty file name and a missing file both give 404 with a plain "Not found" body.
		if (zipFn.isEmpty()) {
			return Response.status(Response.Status.NOT_FOUND).entity("Not found").build();
		}
		File zipFile = new File(zipFn);
		if (!zipFile.exists()) {
			return Response.status(Response.Status.NOT_FOUND).entity("Not found").build();
		}

		// Content-Length is taken from the file's current size before streaming starts.
		return Response
				.ok(new FileDownloadOutput(this, zipFile))
				.header("Content-Length", zipFile.length())
				.build();
	}

    @GET
    @Path("/object/{objName}")
    public ApiResponse getObject(@Context RequestContext c,
            @Context HttpServletRequest request,
            @PathParam("objName") String type) {
        Object result = null;
        String sessionId = c.get();
        ConnectedSourcesByTX[] ret = null;
        try {
            // An unknown name makes valueOf throw IllegalArgumentException. That and any failure
            // inside a getter are swallowed below, leaving result null and producing FAIL.
            ObjectType eType = ObjectType.valueOf(type);

            switch (eType) {
            case transmitters:
                result = this.deviceManager.getTransmitters();
                break;
            case receivers:
                result = this.deviceManager.getReceivers();
                break;
            case targets:
                result = this.deviceManager.getTargets();
                break;
            case rgroups:
                result = this.deviceManager.getRxGroups();
                break;
            case presets:
                result = this.deviceManager.getVideoWalls();
                break;
            case targetGroups:
                result = this.deviceManager.getTargetGroups();
                break;
            case unmanagedDevices:
                result = this.deviceManager.getDeviceMap();
                break;
            case users:
                result = userManager.getUsers();
                break;
            case ugroups:
                result = userManager.getUserGroups();
                break;
            case user2group:
                result = userManager.getUserToGroupMap();
                break;
            case userPermData:
                result = permissionData.getUserPerms();
                break;
            case ugroupPermData:
                result = permissionData.getGroupPerms();
                break;
            case userActivePermData:
                result = permissionData.getComputedPerms();
                break;
            case systemConfiguration:
                result = ServerMain.getDatabaseService();
                break;
            case sessions:
                result = sessionManager.getSortedSessionInfos();
                break;
            case connections:
                result = this.connectionManager.getConnections();
                break;
            case cliClientconnections:
                // Client proxy
                result = this.cliConnectionManager.getProxies();
                break;
            case txconnections:
				try {
					System.err.println("before getAllTxConnections ...");
					// result is assigned before the JSON dump, so a failure while serializing or
					// printing still returns the connections. If getTxConnections returns null,
					// ret.length throws, that is caught, and result stays null, so the response is
					// FAIL.
					result = ret = this.connectionManager.getTxConnections();
					ObjectMapper map = new ObjectMapper();
					String str = map.writeValueAsString(result);
					System.err.println("after getAllTxConnections: length=" + ret.length + ", " + str);

				} catch (Exception e) {
					e.printStackTrace();
				}
	            break;
            case devConnections:
                result = ServerMain.getConnectionRegistry().getConnections();
                break;
            case servers:
                result = ServerMain.getServerGroup().getServers();
                break;
            case vmcn:
                result = this.vmcnManager.getVmTable();
                break;
            case vmcnConnections:
                result = this.connectionManager.getMappings();
                break;
            case logs:
                result = readWrapperLog(request);
                break;
			case packets:
				result = readDebugLog(request);
                default:
                    break;
            }

        } catch (Exception e) {
            // do nothing
        }
        
        // Both readDebugLog returning null and a getter returning null end up here as FAIL.
        if (result == null) {
            return new ApiResponse(ResultCode.FAIL);
        }
        
        return new ApiResponse(result);
    }

	ArrayList<Map<String, String>> readWrapperLog(HttpServletRequest request) {

		// seq picks a rotated log file: "3" and ".3" both give wrapper.log.3, while a missing or
		// empty seq gives wrapper.log.
		String seq = request.getParameter("seq");
		if (seq != null && !seq.isEmpty()) {
			if (!seq.startsWith(".")) {
				seq = "." + seq;
			}
		} else {
			seq = "";
		}
		String logPath = System.getProperty("user.dir") + File.separator
				+ "yajsw" + File.separator + "log" + File.separator;
		File logDir = new File(logPath);

		logPath += "wrapper.log" + seq;

		ArrayList<Map<String, String>> lines = new ArrayList<Map<String, String>>();
		File logFile = new File(logPath);
		// The canonical path must stay under the yajsw/log directory, so a seq containing ".."
		// that climbs out returns an empty list, the same as a missing file.
		if (!isInsideDirectory(logDir, logFile) || !logFile.exists()) {
			return lines;
		}
		
        // log file iterate
		try (BufferedReader br = new BufferedReader(new FileReader(logPath))) {
			String line;
			String tmp, level, machine, time, text;
			while ((line = br.readLine()) != null) {
				level = "";
				machine = "";
				time = "";
				tmp = line.trim();
				if (tmp.isEmpty()) {
					continue;
				}
				
				// level
				int end = tmp.indexOf("|");
				if (end >= 0) {
					level = tmp.substring(0, end);
					tmp = tmp.substring(end + 1);
				}
				
				// machine
				end = tmp.indexOf("|");
				if (end >= 0) {
					machine = tmp.substring(0, end);
					tmp = tmp.substring(end + 1);
				}
				
				// time
				end = tmp.indexOf("|");
				if (end >= 0) {
					time = tmp.substring(0, end);
					tmp= tmp.substring(end + 1);
				}
				
				// text
				text = tmp;
				
				Map<String, String> latest = new HashMap<String, String>();

				latest.put("lvl", level);
				latest.put("src", machine);
				latest.put("t", time);
				latest.put("txt", text);
				lines.add(latest);

			}

		} catch (Exception e) {
			// A read error returns the lines parsed so far instead of failing.
			e.printStackTrace();
		}
		return lines;
	}

	ArrayList<Map<String, Object>> readDebugLog(HttpServletRequest request) {

		String seq = request.getParameter("seq");
		// Defaults to the first file, so a missing seq reads all_in_out1.js.
		if (seq == null || seq.isEmpty()) {
			seq = "1";
		}
		String logPath = System.getProperty("user.dir") + File.separator
				+ "debuglog" + File.separator;
		File logDir = new File(logPath);

		logPath += "all_in_out" + seq + ".js";

		File logFile = new File(logPath);
		if (!isInsideDirectory(logDir, logFile) || !logFile.exists()) {
			// Returns null here rather than an empty list, so getObject answers FAIL for a missing
			// or out-of-directory file.
			return null;
		}
		ArrayList<Map<String, Object>> result = new ArrayList();
		try {
			byte[] encoded = Files.readAllBytes(new File(logPath).toPath());
			String json = new String(encoded, StandardCharsets.UTF_8);
			// Keeps only the text from the first '[' to the last ']' inclusive; e.g. "x =
			// [{...}];" becomes "[{...}]". If there is no '[' or no ']', the empty list is
			// returned. A JSON parse error returns null.
			int idx = json.indexOf("[");
			if (idx >= 0) {
				json = json.substring(idx);
				idx = json.lastIndexOf("]");
				if (idx >= 0) {
					json = json.substring(0, idx + 1);
					ObjectMapper mapper = new ObjectMapper();

					result = mapper.readValue(json, new DebugLogTypeReference(this));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}

		return result;

	}

	/**
	 * Compares canonical paths, which resolve "." , ".." and symbolic links before the check.
	 */
	private static boolean isInsideDirectory(File dir, File file) {
		if (dir == null) {
			return false;
		}
		try {
			// The trailing separator stops a sibling such as ".../logX/f" from matching the prefix
			// ".../log". Any IOException while resolving counts as outside.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
