/*
 * One DI trigger (KeTableDITrigger): a named rule on a device's digital inputs, combining the
 * states wanted for pins 1 to 9 with a logic (all or any), and a flag telling which alerts it
 * raises.
 */
package notification;

public class NotificationRecord {
	private int id;
	private String name;
	private String deviceId;
	private int logic;
	private int pin1, pin2, pin3, pin4, pin5, pin6, pin7, pin8, pin9;
	private int flag;

	public NotificationRecord() {
	}

	public NotificationRecord(int id, String name, String deviceId, int logic, int pin1, int pin2, int pin3, int pin4, int pin5,
			int pin6, int pin7, int pin8, int pin9, int flag) {
		this.id = id;
		this.name = name;
		this.deviceId = deviceId;
		this.logic = logic;
		this.pin1 = pin1;
		this.pin2 = pin2;
		this.pin3 = pin3;
		this.pin4 = pin4;
		this.pin5 = pin5;
		this.pin6 = pin6;
		this.pin7 = pin7;
		this.pin8 = pin8;
		this.pin9 = pin9;
		this.flag = flag;
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDeviceId() { return deviceId; }
	public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
	public int getLogic() { return logic; }
	public void setLogic(int logic) { this.logic = logic; }
	public int getPin1() { return pin1; }
	public void setPin1(int v) { pin1 = v; }
	public int getPin2() { return pin2; }
	public void setPin2(int v) { pin2 = v; }
	public int getPin3() { return pin3; }
	public void setPin3(int v) { pin3 = v; }
	public int getPin4() { return pin4; }
	public void setPin4(int v) { pin4 = v; }
	public int getPin5() { return pin5; }
	public void setPin5(int v) { pin5 = v; }
	public int getPin6() { return pin6; }
	public void setPin6(int v) { pin6 = v; }
	public int getPin7() { return pin7; }
	public void setPin7(int v) { pin7 = v; }
	public int getPin8() { return pin8; }
	public void setPin8(int v) { pin8 = v; }
	public int getPin9() { return pin9; }
	public void setPin9(int v) { pin9 = v; }
	public int getFlag() { return flag; }
	public void setFlag(int flag) { this.flag = flag; }
}
