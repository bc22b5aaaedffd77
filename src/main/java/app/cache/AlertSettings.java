/*
 * Alert options of one object (a device for types 1 and 2, a manager for type 3: "primary" or a
 * secondary host), one row of KeTableAlertBasic. opt is a bit set of the alerts that are on.
 */
package app.cache;

import org.codehaus.jackson.annotate.JsonIgnore;

public class AlertSettings {
	private static final int DISCONNECT = 0x01;
	private static final int COPPER = 0x02;
	private static final int LOWER_FIBER = 0x04;
	private static final int UPPER_FIBER = 0x08;
	private static final int FAIL_OVER = 0x10;
	private static final int DC_JACK1 = 0x20;
	private static final int DC_JACK2 = 0x40;

	private String id;
	private int type;
	private int opt;

	public AlertSettings() {
	}

	public AlertSettings(String id, int type, int opt) {
		this.id = id;
		this.type = type;
		this.opt = opt;
	}

	public AlertSettings(AlertSettings other) {
		this(other.id, other.type, other.opt);
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public int getOpt() { return opt; }
	public void setOpt(int opt) { this.opt = opt; }

	@JsonIgnore public boolean isDisconnect() { return (opt & DISCONNECT) != 0; }
	@JsonIgnore public boolean isCopper() { return (opt & COPPER) != 0; }
	@JsonIgnore public boolean isLowerFiber() { return (opt & LOWER_FIBER) != 0; }
	@JsonIgnore public boolean isUpperFiber() { return (opt & UPPER_FIBER) != 0; }
	@JsonIgnore public boolean isFailOver() { return (opt & FAIL_OVER) != 0; }
	@JsonIgnore public boolean isDCJack1() { return (opt & DC_JACK1) != 0; }
	@JsonIgnore public boolean isDCJack2() { return (opt & DC_JACK2) != 0; }
}
