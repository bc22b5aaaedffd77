/*
 * External authentication settings of the ANMS configuration: an LDAP, a RADIUS and an Active
 * Directory server. diff reports which of them changed (bits 2, 4 and 8), each of which is
 * announced with its own AuthSettingsEvent.
 */
package app.daemon;


import encoding.ConfigBase;

public class AuthenticationSettings {
	public static final AuthenticationSettings DEFAULT = new AuthenticationSettings();

	public AuthServer LDAP = new AuthServer(389);
	public AuthServer RADIUS = new AuthServer(1812);
	public AuthServer AD = new AuthServer(389);

	public static class AuthServer {
		public boolean enable = false;
		public String host = "";
		public int port;
		public String secret = "";
		public String baseDN = "";

		public AuthServer() {
		}

		AuthServer(int port) {
			this.port = port;
		}
	}

	public int diff(AuthenticationSettings o) {
		int d = 0;
		if (!ConfigBase.isEqual(LDAP, o.LDAP))
			d |= 2;
		if (!ConfigBase.isEqual(RADIUS, o.RADIUS))
			d |= 4;
		if (!ConfigBase.isEqual(AD, o.AD))
			d |= 8;
		return d;
	}
}
