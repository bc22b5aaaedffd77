/*
 * An ONVIF device found by OnvifDiscoverer, with what its scopes and GetDeviceInformation tell.
 */
package discovery;

public class OnvifDeviceInfo {
	private final String ip;
	private String name = "";
	private String model = "";
	private String manufacturer = "";
	private String version = "";
	private String serial = "";

	OnvifDeviceInfo(String ip) {
		this.ip = ip;
	}

	public String getIp() {
		return ip;
	}

	public String getName() {
		return name;
	}

	public String getModel() {
		return model;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getVersion() {
		return version;
	}

	public String getSerial() {
		return serial;
	}

	void setName(String name) {
		this.name = name;
	}

	void setModel(String model) {
		this.model = model;
	}

	void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	void setVersion(String version) {
		this.version = version;
	}

	void setSerial(String serial) {
		this.serial = serial;
	}
}
