/*
 * Spools uploaded files into the upload folder of the working directory and hands back the path
 * under which the upload was stored.
 */
package com.obterel.KX.manager.main;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class UploadHandler {
	private static final Logger logger = Log.getLogger(UploadHandler.class);
	private static final UploadHandler instance = new UploadHandler();
	private static final File UPLOAD_DIR = new File("upload");

	public static UploadHandler getInstance() {
		return instance;
	}

	/**
	 * Returns the stored file's path, or null when the stream cannot be written.
	 */
	public String saveUpload(InputStream stream) {
		try {
			UPLOAD_DIR.mkdirs();
			File file = File.createTempFile("upload", ".tmp", UPLOAD_DIR);
			Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return file.getPath();
		} catch (IOException e) {
			logger.warn("Upload failed: {}", e.toString());
			return null;
		} finally {
			try {
				stream.close();
			} catch (IOException ignore) {
			}
		}
	}
}
