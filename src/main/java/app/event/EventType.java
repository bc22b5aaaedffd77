/*
 * The event type codes: each code's name (for traces and for web clients), its default level
 * (2 info, 4 warning, 8 error) and the template of its log text (String.format, filled by the
 * event's getMessage). Codes are grouped by the high byte: 0x01xx devices, 0x02xx targets,
 * 0x04xx connections and sessions, 0x08xx presets and schedules, 0x10xx system, 0x20xx users,
 * 0x30xx VM/CN sources, 0x40xx security settings, 0x50xx redundancy. A code without a template is
 * not written to the event log.
 */
package app.event;

import java.util.HashMap;
import java.util.Map;

public final class EventType {
	private static final Map<Integer, EventType> types = new HashMap<Integer, EventType>();

	final int code;
	final String name;
	final int level;
	final String template;

	private EventType(int code, String name, int level, String template) {
		this.code = code;
		this.name = name;
		this.level = level;
		this.template = template;
	}

	private static void add(int code, String name, int level, String template) {
		types.put(code, new EventType(code, name, level, template));
	}

	static {
		add(257, "DEVICE_ADDED", 2, "Device %s is added.");
		add(258, "DEVICE_REMOVED", 2, "Device %s is removed.");
		add(259, "DEVICE_CONNECTED", 2, "Device %s is connected.");
		add(260, "DEVICE_LOST", 4, "Device %s is lost.");
		add(261, "DEVICE_UPDATED", 2, "Device %s is updated.");
		add(262, "DEVICE_DELETED", 2, "Device %s is deleted.");
		add(263, "DEVICE_REBOOTED", 2, "Device %s is rebooted.");
		add(264, "DEVICE_UPGRADING", 2, "Device %s is upgrading firmware.");
		add(265, "DEVICE_UPGRADE_DONE", 2, "Device %s finished the firmware upgrade.");
		add(266, "DEVICE_UPGRADE_FAILED", 8, "Device %s failed the firmware upgrade.");
		add(267, "DEVICE_POWER_ON", 2, "Device %s is powered on.");
		add(268, "DEVICE_POWER_OFF", 2, "Device %s is powered off.");
		add(269, "DEVICE_BACK", 2, "Device %s is back online.");
		add(270, "DEVICE_DISCONNECTED", 4, "Device %s is disconnected.");
		add(271, "DEVICE_NEW_SOCKET", 2, "Device %s reconnected on a new socket.");
		add(272, "DEVICE_RESET", 2, "Device %s is reset to defaults.");
		add(273, "DEVICE_CONFIG_RESTORED", 2, "Device %s configuration is restored.");
		add(274, "DEVICE_MODE_SET", 2, "Device %s mode is changed.");
		add(275, "DEVICE_MODE_CHANGED", 2, "Device %s mode is changed.");
		add(276, "DEVICE_PROPERTIES_CHANGED", 2, "Device %s properties are changed.");
		add(277, "DEVICE_STATUS", 2, null);
		add(278, "RX_EDID_CHANGED", 2, "Receiver %s monitor changed: %s.");
		add(279, "RX_STATUS", 2, null);
		add(280, "DEVICE_PORT_TYPE_CHANGED", 4, "Device %s port type changed from %s to %s.");
		add(281, "DEVICE_ALARM", 4, "Device %s raised an alarm.");
		add(282, "DEVICE_ALARM_CLEARED", 2, "Device %s alarm is cleared.");
		add(283, "DEVICE_COPPER_LINK_DOWN", 4, "Device %s copper link is down.");
		add(284, "DEVICE_COPPER_LINK_UP", 2, "Device %s copper link is up.");
		add(285, "DEVICE_FIBER_LINK_DOWN", 4, "Device %s SFP link is down.");
		add(288, "RGROUP_ADDED", 2, "Receiver group %s is added.");
		add(289, "RGROUP_CHANGED", 2, "Receiver group %s is changed.");
		add(290, "RGROUP_DELETED", 2, "Receiver group %s is deleted.");
		add(304, "DEVICE_REPLACE_RESULT", 2, "Device %s replaced by %s: %s.");
		add(305, "DEVICE_COPY_RESULT", 2, "Device %s settings copied to %s: %s.");
		add(320, "DEVICE_FIBER_LINK_UP", 2, "Device %s SFP link is up.");
		add(321, "DEVICE_LOWER_FIBER_LINK_DOWN", 4, "Device %s lower SFP link is down.");
		add(322, "DEVICE_LOWER_FIBER_LINK_UP", 2, "Device %s lower SFP link is up.");
		add(323, "DEVICE_UPPER_FIBER_LINK_DOWN", 4, "Device %s upper SFP link is down.");
		add(324, "DEVICE_DI_TRIGGER", 4, "Device %s input is triggered.");
		add(325, "DEVICE_DC_JACK", 4, "Device %s power input changed: %s.");
		add(326, "DEVICE_TEMPERATURE_HIGH", 4, "Device %s temperature is too high.");
		add(327, "DEVICE_TEMPERATURE_NORMAL", 2, "Device %s temperature is back to normal.");
		add(336, "DEVICE_FAN_FAILED", 4, "Device %s fan failed.");
		add(337, "DEVICE_FAN_NORMAL", 2, "Device %s fan is back to normal.");
		add(513, "TARGET_ADDED", 2, "Target %s is added.");
		add(514, "TARGET_DELETED", 2, "Target %s is deleted.");
		add(515, "TARGET_CHANGED", 2, "Target %s is changed.");
		add(517, "TARGET_ONLINE", 2, "Target %s is online.");
		add(518, "TARGET_STATUS", 2, null);
		add(519, "TARGET_INVALID", 4, "Target %s is removed because its configuration is invalid.");
		add(528, "TGROUP_ADDED", 2, "Target group %s is added.");
		add(529, "TGROUP_CHANGED", 2, "Target group %s is changed.");
		add(530, "TGROUP_DELETED", 2, "Target group %s is deleted.");
		add(1026, "LOGIN", 2, "User %s logged in from %s.");
		add(1027, "LOGIN_FAILED", 4, "Login of user %s from %s failed.");
		add(1028, "LOGOUT", 2, "User %s logged out from %s.");
		add(1029, "LOGIN_LOCKED", 4, "User %s from %s is locked after failed logins.");
		add(1030, "LOGIN_TIMEOUT", 2, "User %s session timed out.");
		add(1031, "LOGIN_KILLED", 2, "User %s session is ended.");
		add(1039, "CONNECTION_STARTED", 2, "Connection %s to %s is started.");
		add(1040, "CONNECTION_STOPPED", 2, "Connection %s to %s is stopped.");
		add(1044, "CONNECTION_FAILED", 4, "Connection %s to %s failed.");
		add(1056, "SESSION_STARTED", 2, "Session %s is started.");
		add(1057, "SESSION_ENDED", 2, "Session %s is ended.");
		add(1058, "SESSION_KILLED", 2, "Session %s is killed by %s.");
		add(1059, "SESSION_EXPIRED", 2, "Session %s expired.");
		add(1060, "SESSION_CHANGED", 2, null);
		add(1073, "RX_CONNECTIONS", 2, null);
		add(1074, "MULTI_CONNECTION_STARTED", 2, "Connections of %s are started.");
		add(1075, "MULTI_CONNECTION_STOPPED", 2, "Connections of %s are stopped.");
		add(2049, "PRESET_ADDED", 2, "Preset %s is added.");
		add(2050, "PRESET_DELETED", 2, "Preset %s is deleted.");
		add(2051, "PRESET_CHANGED", 2, "Preset %s is changed.");
		add(2052, "PRESET_EXECUTED", 2, "Preset %s is executed.");
		add(2056, "PRESET_RUN", 2, "Preset %s is run.");
		add(2058, "PRESET_RUN_NO_AUTH", 2, "Preset %s is run without authentication.");
		add(2060, "RX_LOGOUT", 2, "Receiver %s logout.");
		add(2062, "RX_LOGOUT_NO_AUTH", 2, "Receiver %s logout without authentication.");
		add(2065, "SCHEDULE_ADDED", 2, "Schedule %s is added.");
		add(2066, "SCHEDULE_DELETED", 2, "Schedule %s is deleted.");
		add(2067, "SCHEDULE_CHANGED", 2, "Schedule %s is changed.");
		add(2068, "SCHEDULE_EXECUTED", 2, "Schedule %s is executed.");
		add(4098, "RESTART", 4, "The manager restarts in %s seconds.");
		add(4099, "SHUTDOWN", 4, "The manager shuts down in %s seconds.");
		add(4101, "SETTINGS_CHANGED", 2, "System settings are changed (0x%x).");
		add(4102, "SETTINGS_RESET", 2, "System settings are reset.");
		add(4103, "LICENSE", 2, null);
		add(4105, "SECURITY_CHANGED", 2, "Security settings of %s are changed.");
		add(4112, "SYSTEM_MESSAGE", 2, "%s");
		add(4114, "LOGS_CLEARED", 2, "Logs before %s are cleared.");
		add(4115, "BACKUP_DONE", 2, "Configuration backup is done.");
		add(4116, "RESTORE_DONE", 2, "Configuration restore is done.");
		add(4117, "RESTORE_FAILED", 8, "Configuration restore failed.");
		add(4121, "UPLOAD_PROGRESS", 2, null);
		add(4128, "SCHEDULED_BACKUP_DONE", 2, "Scheduled configuration backup is done.");
		add(4129, "SCHEDULED_BACKUP_FAILED", 8, "Scheduled configuration backup failed.");
		add(4130, "SETTINGS_SAVED", 2, "Settings are saved.");
		add(4131, "AUTO_RESTART", 2, "Automatic restart %s at %s.");
		add(4243, "LOGS_CLEANED", 2, null);
		add(4244, "LOG_DB_REPLACED", 2, null);
		add(4245, "OVERVIEW", 2, null);
		add(4247, "SYSTEM_LOG", 2, "%s");
		add(4248, "WARNING", 4, "%s");
		add(4249, "DATABASE_RECREATED", 8, "Database is corrupted. A new database is created.");
		add(8193, "USER_ADDED", 2, "User %s is added.");
		add(8194, "USER_DELETED", 2, "User %s is deleted.");
		add(8195, "USER_CHANGED", 2, "User %s is changed.");
		add(8199, "USER_GROUPS_CHANGED", 2, "Groups of user %s are changed.");
		add(8200, "USER_PERMISSIONS_CHANGED", 2, "Permissions of user %s are changed.");
		add(8209, "UGROUP_ADDED", 2, "User group %s is added.");
		add(8210, "UGROUP_DELETED", 2, "User group %s is deleted.");
		add(8211, "UGROUP_CHANGED", 2, "User group %s is changed.");
		add(8215, "UGROUP_MEMBERS_CHANGED", 2, "Members of user group %s are changed.");
		add(8216, "UGROUP_PERMISSIONS_CHANGED", 2, "Permissions of user group %s are changed.");
		add(8225, "FAVORITE_ADDED", 2, "Favorite %s is added.");
		add(8226, "FAVORITE_DELETED", 2, "Favorite %s is deleted.");
		add(12305, "VM_ADDED", 2, "VM %s is added.");
		add(12306, "VM_DELETED", 2, "VM %s is deleted.");
		add(12307, "VM_CHANGED", 2, "VM %s is changed.");
		add(12337, "CN_ADDED", 2, "CN %s is added.");
		add(12338, "CN_DELETED", 2, "CN %s is deleted.");
		add(12339, "CN_CHANGED", 2, "CN %s is changed.");
		add(12353, "STREAM_ADDED", 2, "Stream %s is added.");
		add(12354, "STREAM_DELETED", 2, "Stream %s is deleted.");
		add(12355, "STREAM_CHANGED", 2, "Stream %s is changed.");
		add(16400, "AUTH_SETTINGS_CHANGED", 2, "Authentication settings are changed.");
		add(16401, "LDAP_SETTINGS_CHANGED", 2, "LDAP settings are changed.");
		add(16402, "RADIUS_SETTINGS_CHANGED", 2, "RADIUS settings are changed.");
		add(20481, "PEER_FOUND", 2, null);
		add(20482, "PEER_CONNECTED", 2, "Manager %s is connected.");
		add(20483, "PEER_DISCONNECTED", 4, "Manager %s is disconnected.");
		add(20484, "PEER_SYNC_STARTED", 2, "Synchronization with manager %s is started.");
		add(20485, "PEER_LOST", 4, "Manager %s is lost.");
		add(20486, "SYNC_FILE", 2, null);
		add(20487, "SYNC_FILE_DONE", 2, null);
		add(20488, "SYNC_APPLIED", 2, "Synchronization from manager %s is applied.");
		add(20489, "SYNC_SESSIONS", 2, null);
		add(20490, "SYNC_CONNECTIONS", 2, null);
		add(20491, "PEER_CONNECT_FAILED", 4, null);
		add(20492, "SWITCH_TO_ACTIVE", 4, "Manager %s switches to active.");
		add(20493, "LAST_STATUS", 2, null);
		add(20494, "SWITCH_TO_STANDBY", 4, "Manager %s switches to standby.");
		add(20496, "SYNC_FAILED", 8, "Synchronization with manager %s failed.");
		add(20503, "ROLE_CHANGED", 4, "Role changed to %s on manager %s.");
		add(20504, "SYNC_REQUEST", 2, null);
		add(20536, "SESSION_REPLICATED", 2, null);
		add(20544, "SERVER_ONLINE", 2, "Manager (%s) %s is online.");
		add(20545, "SERVER_OFFLINE", 4, "Manager (%s) %s is offline.");
	}

	/**
	 * The code's name, or its hexadecimal form for an unknown code.
	 */
	public static String getName(int code) {
		EventType t = types.get(code);
		return (t != null) ? t.name : String.format("EVENT_0x%04X", code);
	}

	/**
	 * The default level of events of this code; info for an unknown code.
	 */
	public static int getLevel(int code) {
		EventType t = types.get(code);
		return (t != null) ? t.level : 2;
	}

	static String getTemplate(int code) {
		EventType t = types.get(code);
		return (t != null) ? t.template : null;
	}
}
