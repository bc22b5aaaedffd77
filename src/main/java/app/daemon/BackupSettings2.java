/*
 * Redundancy (multi-manager) settings, kept as JSON under the REDUNDANCY and MULTIREDUNDANCY keys
 * and sent to peers as the same text: group id, mode (0 standalone, 1 master, 2 slave), status,
 * the primary manager and the list of secondary managers.
 */
package app.daemon;

import encoding.BeanFactory;
import encoding.ConfigBase;

import java.util.HashMap;
import java.util.Map;

public class BackupSettings2 extends ConfigBase {
	private String id = "";
	private int mode = 0;
	private int status = 0;
	private String primaryId = "";
	private String primaryHost = "";
	private int secondaryPort = 0;
	private Device2[] secondaryList = new Device2[0];
	/** Address to manager id of the peers this manager knew when the settings were changed here. */
	private Map<String, String> peerSnapshot = new HashMap<String, String>();

	public static BackupSettings2 createDefault() {
		return new BackupSettings2();
	}

	/** Parses settings text; null when it does not parse. */
	public static BackupSettings2 parse(String json) {
		return BeanFactory.parse(BackupSettings2.class, json);
	}

	/** A deep copy, made through the JSON text. */
	public BackupSettings2 copy() {
		return parse(serialize());
	}

	public String encode() {
		return serialize();
	}

	public String toJsonString() {
		return serialize();
	}

	/** The settings text that a secondary builds its own settings from. */
	@org.codehaus.jackson.annotate.JsonIgnore
	public String getSettingsId() {
		return serialize();
	}

	/** Makes this manager (id) the primary; with primary true the mode becomes master. */
	public void setPrimary(boolean primary, String id) {
		if (primary)
			mode = 1;
		primaryId = id;
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public int getMode() { return mode; }
	public void setMode(int mode) { this.mode = mode; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public String getPrimaryId() { return primaryId; }
	public void setPrimaryId(String primaryId) { this.primaryId = primaryId; }
	public String getPrimaryHost() { return primaryHost; }
	public void setPrimaryHost(String primaryHost) { this.primaryHost = primaryHost; }
	public int getSecondaryPort() { return secondaryPort; }
	public void setSecondaryPort(int secondaryPort) { this.secondaryPort = secondaryPort; }
	public Device2[] getSecondaryList() { return secondaryList; }
	public void setSecondaryList(Device2[] secondaryList) { this.secondaryList = secondaryList; }
	public Map<String, String> getPeerSnapshot() { return peerSnapshot; }
	public void setPeerSnapshot(Map<String, String> peerSnapshot) { this.peerSnapshot = peerSnapshot; }
}
