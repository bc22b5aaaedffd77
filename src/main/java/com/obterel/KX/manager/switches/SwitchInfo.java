/*
 * One network switch as stored in the switch table: id, name, description, type, MAC, location id
 * and its SNMP settings as JSON text.
 */
package com.obterel.KX.manager.switches;

public class SwitchInfo extends SwitchEntity {
	private int type;
	private String mac;
	private int locID;
	private String snmp_Json;

	public SwitchInfo() {
	}

	public SwitchInfo(String id, String name, String description, int type, String mac, int locID, String snmp_Json) {
		setId(id);
		setName(name);
		setDescription(description);
		this.type = type;
		this.mac = mac;
		this.locID = locID;
		this.snmp_Json = snmp_Json;
	}

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public String getMac() { return mac; }
	public void setMac(String mac) { this.mac = mac; }
	public int getLocID() { return locID; }
	public void setLocID(int locID) { this.locID = locID; }
	public String getSnmp_Json() { return snmp_Json; }
	public void setSnmp_Json(String snmp_Json) { this.snmp_Json = snmp_Json; }
}
