/*
 * Keeps the restore flag (JSON text with the restore time and the secondary list) in a file of the
 * working directory, so it survives the database restore and the restart that follows it.
 */
package app.daemon;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

public class RestoreFlagStore {
	private static final File FILE = new File("restore_flag.txt");

	public static synchronized void save(String flag) {
		try {
			FileUtils.writeStringToFile(FILE, flag, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The stored flag, or null when none is stored. */
	public static synchronized String read() {
		try {
			return FILE.exists() ? FileUtils.readFileToString(FILE, StandardCharsets.UTF_8) : null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static synchronized void clear() {
		FILE.delete();
	}
}
