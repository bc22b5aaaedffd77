/*
 * Copies a finished backup file into the HTTP response body and then has the owning
 * RemoteDemoResource delete the temporary directory holding it. The file must stay on disk until
 * the runtime calls write, which happens after the handler has returned.
 */
package com.obterel.KX.manager.webservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

class BackupFileStreamingOutput implements StreamingOutput {
	private final File backupFile;
	private final File tempDir;
	private final RemoteDemoResource resource;

	BackupFileStreamingOutput(RemoteDemoResource resource, File backupFile, File tempDir) {
		this.resource = resource;
		this.backupFile = backupFile;
		this.tempDir = tempDir;
	}

	@Override
	public void write(OutputStream output) throws IOException, WebApplicationException {
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(backupFile);
			// The buffer holds 4 MB (4,194,304 bytes) per copy step. The last read may fill only
			// part of it, so only bytesRead bytes are written each time.
			byte[] buffer = new byte[1024 * 1024 * 4];
			int bytesRead;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				output.write(buffer, 0, bytesRead);
			}
			output.flush();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// the temporary directory is removed once the backup has been sent
			resource.deleteTempFile(tempDir);
		}
	}
}
