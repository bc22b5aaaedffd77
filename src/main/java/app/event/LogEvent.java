/*
 * Posted by the EventManager after every written log entry; ChannelPublisher sends it on /log.
 */
package app.event;

import java.util.Map;

public class LogEvent extends BaseEvent {
	private final LogEntry log;

	public LogEvent(LogEntry log) {
		super(log.getType(), log.getDeviceId() == null ? "" : log.getDeviceId());
		this.log = log;
		setEventLevel(log.getSeverity());
		setUserId(log.getUserId());
		setUsername(log.getUserName());
		setDevicename(log.getDeviceName());
	}

	public LogEntry getLog() {
		return log;
	}

	@Override
	public String getMessage() {
		return log.getContent();
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();
		map.put("log", log);
		return map;
	}
}
