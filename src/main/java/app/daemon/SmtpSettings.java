/*
 * E-mail alert settings of the ANMS configuration.
 */
package app.daemon;

public class SmtpSettings {
	public boolean SMTPEnable = false;
	public String SMTPLogLevel = "INFO";
	public String SMTPServer = "";
	public int SMTPPort = 25;
	public String SMTPFrom = "";
	public String SMTPTo = "";
	public boolean SMTPAuthEnable = false;
	public String SMTPAccount = "";
	public String SMTPPassword = "";
}
