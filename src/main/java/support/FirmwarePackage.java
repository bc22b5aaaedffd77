/*
 * A firmware package as uploaded for an upgrade: a ZIP archive whose files sit at
 * <module>/<version>/<file>, where module is the device model name a device reports as its upgrade
 * module. The archive is read into memory when the package is built; a package without such a file
 * is not valid. As an UpgradeSource it hands each device the file of its module.
 */
package support;

import com.obterel.KX.manager.devices.DeviceBase2;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.apache.commons.io.IOUtils;
import upgrade.UpgradeFile;
import upgrade.UpgradeSource;

public class FirmwarePackage implements UpgradeSource {
	private final HashMap<String, UpgradeFile> files = new HashMap<>();

	public FirmwarePackage(InputStream in) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			String[] parts = entry.getName().split("/");
			if (!entry.isDirectory() && parts.length == 3 && !parts[0].isEmpty() && !parts[1].isEmpty())
				files.put(parts[0], new UpgradeFile(parts[2], parts[1], IOUtils.toByteArray(zip)));
		}
	}

	public boolean isValid() {
		return !files.isEmpty();
	}

	/**
	 * Writes each module's file to dir/<module>/<file> and maps the module name to
	 * {version, path of the written file}.
	 */
	public HashMap<String, String[]> extract(String dir) throws IOException {
		HashMap<String, String[]> modules = new HashMap<>();
		for (String module : files.keySet()) {
			UpgradeFile f = files.get(module);
			File out = new File(new File(dir, module), f.getName());
			out.getParentFile().mkdirs();
			Files.write(out.toPath(), f.getContent());
			modules.put(module, new String[] { f.getVersion(), out.getPath() });
		}
		return modules;
	}

	@Override
	public UpgradeFile findFileFor(DeviceBase2 device) {
		return files.get(device.getUpgradeModuleName());
	}
}
