/*
 * Runs first when the server starts, before any database is opened. A full copy to a standby
 * writes temporary backups of both databases (backup*.tmp, backuplog*.tmp) into the working folder
 * and removes them only when the transfer ends, so a stop in between leaves them behind. They are
 * removed here, unless an interrupted restore (touchIt.tmp) may still read them.
 */
package redundancy;

import java.io.File;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class RedundancyInitializer {
	private static final Logger LOG = Log.getLogger(RedundancyInitializer.class);

	public static void initialize() {
		File dir = new File(".");
		if (new File(dir, "touchIt.tmp").exists()) {
			LOG.warn("An interrupted database restore is pending; its backup files are kept.");
			return;
		}
		File[] stale = dir.listFiles((d, name) -> name.startsWith("backup") && name.endsWith(".tmp"));
		if (stale == null)
			return;
		for (File f : stale) {
			if (f.delete())
				LOG.info("Removed the stale database backup {}", f.getName());
		}
	}
}
