/*
 * One SNMPv3 user: name, security level ("NoAuth,NoPriv", "Auth,NoPriv" or "Auth,Priv"), the
 * authentication protocol (MD5, SHA) and password, and the privacy protocol (DES, AES128, AES192,
 * AES256) and password.
 */
package app.snmp;

public class UserConfig {
	public String userName = "";
	public String securityLevel = "NoAuth,NoPriv";
	public String authProtocol = "";
	public String authPassword = "";
	public String privProtocol = "";
	public String privPassword = "";
}
