/*
 * One firmware image held in memory: its file name, version text and bytes, as sent to a device by
 * FirmwareUpgradeCommand.
 */
package upgrade;

public class UpgradeFile {
	private final String name;
	private final String version;
	private final byte[] content;

	public UpgradeFile(String name, String version, byte[] content) {
		this.name = name;
		this.version = version;
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public byte[] getContent() {
		return content;
	}

	public int getLength() {
		return content.length;
	}
}
