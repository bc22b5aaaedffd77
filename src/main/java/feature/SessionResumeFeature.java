/*
 * The receiver session resume feature, kept in the global settings' feature parameters under
 * RX_SESSION_RESUME: when enabled, a receiver that comes back within timeout minutes of losing
 * power keeps its login and has its last connection made again.
 */
package feature;

import java.util.Map;

import app.daemon.GlobalSettings;

import com.obterel.KX.manager.main.ServerMain;

public class SessionResumeFeature {
	public static final String KEY = "RX_SESSION_RESUME";
	public static final int DEFAULT_TIMEOUT_MINUTES = 10;

	private boolean enabled = false;
	private int timeout = DEFAULT_TIMEOUT_MINUTES;

	/**
	 * The feature of the current global settings. A parameter read back from JSON (a map) is
	 * replaced by the feature object, so later readers and writers share it; without a parameter
	 * the feature is off.
	 */
	public static SessionResumeFeature getInstance() {
		GlobalSettings settings = ServerMain.getGlobalSettings();
		if (settings == null || settings.getFeatureParameters() == null)
			return new SessionResumeFeature();
		Map<String, Object> params = settings.getFeatureParameters();
		synchronized (params) {
			Object value = params.get(KEY);
			if (value instanceof SessionResumeFeature)
				return (SessionResumeFeature) value;
			SessionResumeFeature feature = from(value);
			if (value instanceof Map)
				params.put(KEY, feature);
			return feature;
		}
	}

	/** A feature of its own made from a parameter: a feature or a map read back from JSON. */
	public static SessionResumeFeature from(Object value) {
		SessionResumeFeature feature = new SessionResumeFeature();
		if (value instanceof SessionResumeFeature) {
			feature.enabled = ((SessionResumeFeature) value).enabled;
			feature.timeout = ((SessionResumeFeature) value).timeout;
		} else if (value instanceof Map) {
			Object enabled = ((Map<?, ?>) value).get("enabled");
			Object timeout = ((Map<?, ?>) value).get("timeout");
			feature.enabled = enabled instanceof Boolean ? (Boolean) enabled : Boolean.parseBoolean(String.valueOf(enabled));
			if (timeout instanceof Number)
				feature.timeout = ((Number) timeout).intValue();
		}
		return feature;
	}

	public static boolean isEnabled() {
		return getInstance().enabled;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * In minutes.
	 */
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
