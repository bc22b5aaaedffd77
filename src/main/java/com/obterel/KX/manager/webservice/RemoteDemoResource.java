/*
 * Exposes two REST endpoints under /remoteDemo. One reports server details as JSON; the other
 * writes a database backup into a new temporary directory and returns it as a file download. The
 * backup path runs backupDatabase, then writeBackup, then createFileResponse. The temporary
 * directory is removed through deleteTempFile, either in the catch when a step fails or by
 * BackupFileStreamingOutput after the body has been sent.
 */
package com.obterel.KX.manager.webservice;

import redundancy.Group;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import app.db.BackupWriter;
import app.db.DbSession;
import app.db.DerbyDatabase;
import app.db.LogDatabase;
import rest.ApiResponse;
import rest.BaseResource;
import rest.RequestContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

@Path("/remoteDemo")
public class RemoteDemoResource extends BaseResource {
	
	
	@GET
	@Path("/serverInfo")
	@Produces(MediaType.APPLICATION_JSON)
	public ApiResponse getServerInfo(@Context RequestContext requestContext) {
		
		// serverMode and serverModeName both come from this single lookup, so they always describe
		// the same mode.
		int serverMode = getServerMode();
		
		Map<String, Object> fields = new HashMap<>();
		fields.put("derbyPort", ServerMain.getPortManager().getDerbyPort());
		fields.put("serverVersion", ServerMain.getWebConfig().getVersion());
		fields.put("serverMode", serverMode);
		fields.put("serverModeName", Group.getRoleString(serverMode));
		// A missing request context gives an empty session id instead of a failure.
		fields.put("sessionId", requestContext == null? "" : requestContext.get());
		fields.put("serverTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		
		return new ApiResponse(ResultCode.SUCCESS, "serverInfo", fields);
		
	}
	
	
	/**
	 * Uses the self manager's mode when that manager is not null. Otherwise it asks the local
	 * server, and any exception there, including a null server, leaves the mode at 0.
	 */
	private int getServerMode() {
		
		int serverMode = 0;
		Group smodeMgr = ServerMain.getSelfManager();
		if (smodeMgr != null) {
			serverMode = smodeMgr.getMode();
		} else {
			try {
				Group mgr = ServerMain.getLocalServer();
				serverMode = mgr.getMode();
			} catch (Exception e) {
				
			}
			
		}
		return serverMode;
	}


	/**
	 * Streams a backup named 'CCKM_remote_backup_YYYYMMDDHHMMSS.conf'.
	 */
	@GET
	@Path("/databaseBackup")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response backupDatabase(@Context RequestContext requestContext,
			@QueryParam("password") String password) {
			
		
		File tempDir = null;
		try {
			// Each request gets its own temporary directory, so two backups made in the same
			// second do not collide on the timestamped file name.
			tempDir = Files.createTempDirectory("remote-demo-db-backup-").toFile();
			String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			File tempBackupFile = new File(tempDir, "CCKM_remote_backup_" + timestamp + ".conf");
			writeBackup(tempBackupFile, password);
			return createFileResponse(tempDir, tempBackupFile);
	
		} catch (Exception e){
			e.printStackTrace();
			// tempDir is still null if creating the directory failed; deleteTempFile skips null.
			deleteTempFile(tempDir);
			return Response.serverError().type(MediaType.TEXT_PLAIN).entity("Failed to create database backup.").build();
		}
		
	}
	/**
	 * Writes both databases into the file through BackupWriter, together with the server version
	 * and the caller's password. The stream is closed in finally before createFileResponse reads
	 * the file length.
	 */
	private void writeBackup(File tempBackupFile, String password) throws IOException, SQLException {
		
		DerbyDatabase derbyDb = null;
		DbSession logDb = null;
		FileOutputStream output = null;
		try {
			derbyDb = DerbyDatabase.getInstanceHolder();
			logDb = LogDatabase.getDefaultDb();
			output = new FileOutputStream(tempBackupFile);
			BackupWriter.getInstance().write(derbyDb, logDb, output,  ServerMain.getWebConfig().getVersion(), password);
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			releaseResources(derbyDb, logDb);
		}
	}
	
	/**
	 * Passes the two database objects back through setInstance and setDefaultDb. Each call has its
	 * own try, so a failure in the first still lets the second run, and a null from a failed
	 * lookup is skipped.
	 */
	private void releaseResources(DerbyDatabase derbyDb, DbSession logDb) {
		
		try {
			if (derbyDb != null) {
				DerbyDatabase.setInstance(derbyDb);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (logDb != null) {
				LogDatabase.setDefaultDb(logDb);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Content-Length is taken from the file size here, which is complete because writeBackup has
	 * already closed its stream. The body itself is read only later, when the runtime calls write.
	 */
	private Response createFileResponse(File tempDir, File tempFile) {
		
		StreamingOutput fileStream = new BackupFileStreamingOutput(this, tempFile, tempDir);
		return Response
				.ok(fileStream, MediaType.APPLICATION_OCTET_STREAM)
				.header("Content-Length", tempFile.length())
				.header("Content-Disposition", "attachment; filename=\"" + tempFile.getName() + "\"")
				.build();
	}
	/**
	 * Deletes a file or a directory tree through BackupWriter.deleteAll. Null or nonexistent paths
	 * are skipped, and any Throwable is only printed, so cleanup never passes an error to its
	 * caller.
	 */
	void deleteTempFile(File tempFile) {
		if (tempFile != null && tempFile.exists()){
			try{
				BackupWriter.deleteAll(tempFile);
			} catch(Throwable e){
				e.printStackTrace();
			}
		}
	}
	
}
