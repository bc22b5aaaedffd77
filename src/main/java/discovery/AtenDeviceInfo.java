/*
 * A network device found by AtenDiscoverer, as its UPnP device description names it.
 */
package discovery;

public class AtenDeviceInfo {
	private final String ip;
	private final String modelName;
	private final String name;

	AtenDeviceInfo(String ip, String modelName, String name) {
		this.ip = ip;
		this.modelName = modelName;
		this.name = name;
	}

	public String getIp() {
		return ip;
	}

	/** The model family, e.g. "VE8950". */
	public String getModelName() {
		return modelName;
	}

	/** The unit's own name, which tells a transmitter from a receiver of the family. */
	public String getName() {
		return name;
	}
}
