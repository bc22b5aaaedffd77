/*
 * Per-user preferences kept in the user profile row: language, welcome screen, logout timeouts,
 * screen blanker, OSD hotkey and its mode, tag duration, dashboard arrangement, workspace hotkey
 * and whether the setup wizard opens. They travel to receivers and the web client as name/value
 * pairs (toQueryParams) and come back the same way (applyQueryParams).
 */
package app.user;

import app.manager.facade.QueryParams;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserSettings {
	private String userId;
	private String language;
	private int welcome;
	private int logoutTimeout;
	private int hotkey;
	private int screenBlanker;
	private int cckmLogoutTimeout;
	private int tagDuration;
	private int hotkeyMode;
	private String dashboardArrangement;
	private int wShk;
	private boolean openWizard;

	public UserSettings() {
	}

	public UserSettings(String userId, String language, int welcome, int logoutTimeout, int hotkey, int screenBlanker,
			int cckmLogoutTimeout, int tagDuration, int hotkeyMode, String dashboardArrangement, int wShk) {
		this.userId = userId;
		this.language = language;
		this.welcome = welcome;
		this.logoutTimeout = logoutTimeout;
		this.hotkey = hotkey;
		this.screenBlanker = screenBlanker;
		this.cckmLogoutTimeout = cckmLogoutTimeout;
		this.tagDuration = tagDuration;
		this.hotkeyMode = hotkeyMode;
		this.dashboardArrangement = dashboardArrangement;
		this.wShk = wShk;
	}

	/** The settings by name, in a fixed order. */
	private Map<String, String> toMap() {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("language", language);
		m.put("welcome", Integer.toString(welcome));
		m.put("logoutTimeout", Integer.toString(logoutTimeout));
		m.put("hotkey", Integer.toString(hotkey));
		m.put("screenBlanker", Integer.toString(screenBlanker));
		m.put("cckmLogoutTimeout", Integer.toString(cckmLogoutTimeout));
		m.put("tagDuration", Integer.toString(tagDuration));
		m.put("hotkeyMode", Integer.toString(hotkeyMode));
		m.put("dashboardArrangement", dashboardArrangement);
		m.put("wShk", Integer.toString(wShk));
		m.put("openWizard", Boolean.toString(openWizard));
		return m;
	}

	/**
	 * The settings as name/value pairs: only the names in include (all when null), less the names
	 * in exclude. Unset text settings are left out.
	 */
	public QueryParams toQueryParams(String[] include, String[] exclude) {
		List<String> in = include == null ? null : Arrays.asList(include);
		List<String> out = exclude == null ? null : Arrays.asList(exclude);
		QueryParams params = new QueryParams();
		for (Map.Entry<String, String> e : toMap().entrySet())
			if ((in == null || in.contains(e.getKey())) && (out == null || !out.contains(e.getKey()))
					&& e.getValue() != null)
				params.put(e.getKey(), e.getValue());
		return params;
	}

	/** Takes over every setting named in params; a number that does not parse keeps the old value. */
	public void applyQueryParams(QueryParams params) {
		language = params.containsKey("language") ? params.get("language") : language;
		welcome = intParam(params, "welcome", welcome);
		logoutTimeout = intParam(params, "logoutTimeout", logoutTimeout);
		hotkey = intParam(params, "hotkey", hotkey);
		screenBlanker = intParam(params, "screenBlanker", screenBlanker);
		cckmLogoutTimeout = intParam(params, "cckmLogoutTimeout", cckmLogoutTimeout);
		tagDuration = intParam(params, "tagDuration", tagDuration);
		hotkeyMode = intParam(params, "hotkeyMode", hotkeyMode);
		dashboardArrangement = params.containsKey("dashboardArrangement") ? params.get("dashboardArrangement")
				: dashboardArrangement;
		wShk = intParam(params, "wShk", wShk);
		if (params.containsKey("openWizard"))
			openWizard = Boolean.parseBoolean(params.get("openWizard"));
	}

	private static int intParam(QueryParams params, String name, int old) {
		try {
			return params.containsKey(name) ? Integer.parseInt(params.get(name).trim()) : old;
		} catch (NumberFormatException e) {
			return old;
		}
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public int getWelcome() {
		return welcome;
	}

	public void setWelcome(int welcome) {
		this.welcome = welcome;
	}

	public int getLogoutTimeout() {
		return logoutTimeout;
	}

	public void setLogoutTimeout(int logoutTimeout) {
		this.logoutTimeout = logoutTimeout;
	}

	public int getHotkey() {
		return hotkey;
	}

	public void setHotkey(int hotkey) {
		this.hotkey = hotkey;
	}

	public int getScreenBlanker() {
		return screenBlanker;
	}

	public void setScreenBlanker(int screenBlanker) {
		this.screenBlanker = screenBlanker;
	}

	public int getCckmLogoutTimeout() {
		return cckmLogoutTimeout;
	}

	public void setCckmLogoutTimeout(int cckmLogoutTimeout) {
		this.cckmLogoutTimeout = cckmLogoutTimeout;
	}

	public int getTagDuration() {
		return tagDuration;
	}

	public void setTagDuration(int tagDuration) {
		this.tagDuration = tagDuration;
	}

	public int getHotkeyMode() {
		return hotkeyMode;
	}

	public void setHotkeyMode(int hotkeyMode) {
		this.hotkeyMode = hotkeyMode;
	}

	public String getDashboardArrangement() {
		return dashboardArrangement;
	}

	public void setDashboardArrangement(String dashboardArrangement) {
		this.dashboardArrangement = dashboardArrangement;
	}

	public int getWShk() {
		return wShk;
	}

	public void setWShk(int wShk) {
		this.wShk = wShk;
	}

	public boolean isOpenWizard() {
		return openWizard;
	}

	public void setOpenWizard(boolean openWizard) {
		this.openWizard = openWizard;
	}
}
