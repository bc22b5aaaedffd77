/*
 * Security settings, kept as JSON under the SECURITY key: account locking after failed logins,
 * password rules and the idle logout of sessions. getParams gives them as key=value properties,
 * which the login replies to devices merge into the user's settings.
 */
package app.daemon;

import app.manager.facade.QueryParams;
import encoding.ConfigBase;
import org.codehaus.jackson.annotate.JsonIgnore;

public class DbEntry extends ConfigBase {
	public static final DbEntry DEFAULT = new DbEntry();

	public boolean LockUser = false;
	public int LockUserAttempts = 5;
	public int LockUserMinutes = 30;
	public boolean StrongPassword = false;
	public int PasswordMinLength = 0;
	public int PasswordExpireDays = 0;
	public int LogoutTimeout = 0;

	@JsonIgnore
	public QueryParams getParams() {
		QueryParams p = new QueryParams();
		p.put("LockUser", LockUser ? "1" : "0");
		p.put("LockUserAttempts", Integer.toString(LockUserAttempts));
		p.put("LockUserMinutes", Integer.toString(LockUserMinutes));
		p.put("StrongPassword", StrongPassword ? "1" : "0");
		p.put("PasswordMinLength", Integer.toString(PasswordMinLength));
		p.put("PasswordExpireDays", Integer.toString(PasswordExpireDays));
		p.put("LogoutTimeout", Integer.toString(LogoutTimeout));
		return p;
	}

	@JsonIgnore
	public QueryParams getSettings() {
		return getParams();
	}
}
