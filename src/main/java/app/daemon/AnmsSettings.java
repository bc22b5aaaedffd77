/*
 * Alert (ANMS) settings: the syslog and the e-mail channel.
 */
package app.daemon;

public class AnmsSettings {
	public static final AnmsSettings DEFAULT = new AnmsSettings();

	public SyslogSettings SysLogSettings = new SyslogSettings();
	public SmtpSettings SMTPSettings = new SmtpSettings();
}
