/*
 * One line of the event log (KeLogDB): time, event type, user, device, severity and text. The
 * EventManager builds it from an event, fills in the user and device objects, writes it to the
 * log store and hands it to logback (Log2) for the alert appenders. The trigger flag of DI trigger
 * events travels in the logback marker (MarkerDescriptor).
 */
package app.event;

import app.user.User;

import com.obterel.KX.manager.devices.BaseEntity;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;

public class LogEntry {
	private long id;
	private final int type;
	private String userId;
	private String userName;
	private final String deviceId;
	private String deviceName;
	private final int severity;
	private final String content;
	private final Date time;
	private int triggerFlag;
	private boolean needMoreInfo = true;
	@JsonIgnore
	private transient User user;
	@JsonIgnore
	private transient BaseEntity device;
	@JsonIgnore
	private transient Class<?> srcClass;

	public LogEntry(int type, String userId, String deviceId, int severity, String content, Date time) {
		this.type = type;
		this.userId = userId;
		this.deviceId = deviceId;
		this.severity = severity;
		this.content = content;
		this.time = time;
	}

	public LogEntry(int type, String userId, String deviceId, int severity, String content, Date time, int triggerFlag) {
		this(type, userId, deviceId, severity, content, time);
		this.triggerFlag = triggerFlag;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * The stored name, or "[id]" while no name is known.
	 */
	public String getUserName() {
		if (userName == null)
			return "[" + userId + "]";
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public int getSeverity() {
		return severity;
	}

	public String getContent() {
		return content;
	}

	public Date getTime() {
		return time;
	}

	public int getTriggerFlag() {
		return triggerFlag;
	}

	@JsonIgnore
	public boolean isNeedMoreInfo() {
		return needMoreInfo;
	}

	public void setNeedMoreInfo(boolean needMoreInfo) {
		this.needMoreInfo = needMoreInfo;
	}

	@JsonIgnore
	public User getUser() {
		return user;
	}

	/**
	 * Also takes over the user's id and name.
	 */
	public void setUser(User user) {
		this.user = user;
		this.userId = user.getId();
		this.userName = user.getName();
	}

	@JsonIgnore
	public BaseEntity getDevice() {
		return device;
	}

	/**
	 * Also takes over the device's name when none is set.
	 */
	public void setDevice(BaseEntity device) {
		this.device = device;
		if (deviceName == null)
			deviceName = device.getName();
	}

	@JsonIgnore
	public Class<?> getSrcClass() {
		return srcClass;
	}

	public void setSrcClass(Class<?> srcClass) {
		this.srcClass = srcClass;
	}
}
