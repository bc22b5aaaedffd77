/*
 * Warning event with fixed type 4248, subject "1" and event level 4, holding named warning
 * records, an optional device entity and a message. The factories build one warning, register it
 * under the warning class's WARNING_NAME and set the message to its description plus the source
 * id. Only the warnings map is serialized; entity and message are hidden from JSON.
 */
package app.event;

import com.obterel.KX.manager.devices.BaseEntity;
import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.main.CountsMarker;
import redundancy.Group;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

public class WarningEvent extends BaseEvent implements EntityHolder {
	private DeviceBase2 device = null;
	private String message = "";
	/**
	 * Keyed by warning name: adding a warning under an existing name replaces it, so warningCount
	 * counts names, not calls.
	 */
	private Map<String, CountsMarker> warnings = new HashMap();
	
	public WarningEvent() {
		super(4248, "1");
		setEventLevel(4);
	}
	
	public WarningEvent addWarning(String name, CountsMarker warning) {
		this.warnings.put(name, warning);
		return this;
	}
	
	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();
		
		map.put("warning", this.warnings);
		
		return map;
	}
	
	public int warningCount() {
		return this.warnings.size();
	}
	@Override
	@JsonIgnore
	public BaseEntity getEntity() {
		return this.device;
	}
	@JsonIgnore
	public void setEntity(DeviceBase2 entity) {
		this.device = entity;
	}
	@Override
	@JsonIgnore
	public String getMessage() {
		// Empty until setMessage is called; the stored text passes through the base format helper.
		return format(message);
	}
	@JsonIgnore
	public void setMessage(String message) {
		this.message = message;
	}
	
	public static WarningEvent createRedundancyWarning(TransmitterDevice tx, int reason, boolean alarm) {
		WarningEvent event = null;
		// A zero reason yields no event, so callers get null and must check for it.
		if (0 != reason) {
			event = new WarningEvent();
			TargetRedundancyWarning warning = new TargetRedundancyWarning(tx, reason, alarm);
			event.addWarning(TargetRedundancyWarning.WARNING_NAME, warning);
			event.setEntity(tx);
			String strMsg = String.format("%s (id=%s).", warning.description, tx.getId());
			event.setMessage(strMsg);
		}
		return event;
	}
	
	public static WarningEvent createDeviceAlertWarning(int reason, boolean alarm, DeviceBase2 device, String description) {
		WarningEvent event = new WarningEvent();
		String soundFileName = "";
		// A sound file is named only when alarm is set, the alarm effect is nonzero and the alarm
		// data flag is 1; for example, device id "12" gives "12.MP3".
		if ((alarm) && (device.getAlarmEffect() != 0) && (device.getAlarmDataExist() == 1)) {
			soundFileName = device.getId() + ".MP3";
		}
		AlertWarning warning = new AlertWarning(reason, alarm, soundFileName, device.getName(), description);
		event.addWarning(AlertWarning.WARNING_NAME, warning);
		event.setEntity(null);
		String strMsg = String.format("%s (id=%s).", warning.description, device.getId());
		event.setMessage(strMsg);
		return event;
	}
	
	public static WarningEvent createGroupAlertWarning(int reason, boolean alarm, Group grp, String description) {
		WarningEvent event = new WarningEvent();
		// Master groups are labelled "Primary" and others "Secondary"; the label becomes para1 of
		// the alert.
		String groupName = "Primary";
		if (!grp.isMaster()) {
			groupName = "Secondary";
		}
		AlertWarning warning = new AlertWarning(reason, alarm, "", groupName, description);
		event.addWarning(AlertWarning.WARNING_NAME, warning);
		event.setEntity(null);
		String strMsg = String.format("%s (id=%s).", warning.description, grp.getId());
		event.setMessage(strMsg);
		return event;
	}
}
