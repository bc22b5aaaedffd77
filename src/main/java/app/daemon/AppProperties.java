/*
 * Application properties read from the classpath resource kemanager.properties (when present);
 * kemanager.version falls back to the version the web configuration reports.
 */
package app.daemon;

import java.io.InputStream;
import java.util.Properties;

public class AppProperties {
	private static final Properties properties = new Properties();
	static {
		properties.setProperty("kemanager.version", WebConfig.VERSION);
		properties.setProperty("kemanager.buildTimestamp", "");
		try (InputStream in = AppProperties.class.getResourceAsStream("/kemanager.properties")) {
			if (in != null)
				properties.load(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getProperty(String name) {
		return properties.getProperty(name);
	}
}
