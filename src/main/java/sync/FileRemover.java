/*
 * Deletes the files of a transfer that failed, so no partial copy stays behind; files that are
 * already gone are skipped.
 */
package sync;

import java.io.File;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class FileRemover {
	private static final Logger LOG = Log.getLogger(FileRemover.class);

	public FileRemover(String[] paths) {
		for (String path : paths) {
			File file = new File(path);
			if (file.isFile() && !file.delete())
				LOG.warn("Cannot delete {}", path);
		}
	}
}
