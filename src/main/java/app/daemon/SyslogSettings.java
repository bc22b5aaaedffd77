/*
 * Syslog alert settings of the ANMS configuration.
 */
package app.daemon;

public class SyslogSettings {
	public boolean SysLogEnable = false;
	public String SyslogLevel = "INFO";
	public String Host = "";
	public int Port = 514;
}
