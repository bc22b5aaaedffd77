/*
 * Streams a file into a JAX-RS response body by copying it chunk by chunk from a FileInputStream
 * to the response stream, then prints the file size and elapsed milliseconds to stderr.
 */
package com.obterel.KX.manager.webservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

class FileDownloadOutput implements StreamingOutput {
	final File file;
	final TestResource owner;

	FileDownloadOutput(TestResource owner, File file) {
		this.file = file;
        this.owner = owner;
	}

	@Override
	public void write(OutputStream out) {

		try (FileInputStream fis = new FileInputStream(file)) {
			// Each pass reads up to 4 MiB (4 * 1024 * 1024 = 4,194,304 bytes), and each chunk is
			// flushed straight away so the client gets data as soon as it is read.
			byte[] byteBuffer = new byte[4 * 1024 * 1024];
			int count;
			long begin = System.currentTimeMillis();
			while ((count = fis.read(byteBuffer)) != -1) {
				out.write(byteBuffer, 0, count);
				out.flush();
			}
			System.err.printf("    Download finished, size=%d bytes, %d ms%n",
					file.length(), (System.currentTimeMillis() - begin));

		} catch (Exception e) {
			e.printStackTrace();
			// try-with-resources closes the input stream before this handler runs; any failure
			// while opening, reading or writing then surfaces to JAX-RS as a
			// WebApplicationException.
			throw new WebApplicationException(e);
		}
	}
}
