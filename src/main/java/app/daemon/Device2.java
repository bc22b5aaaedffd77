/*
 * One secondary manager of a redundancy group as BackupSettings2 lists it: its address, its
 * manager id (empty until it has joined the group) and the account the primary uses on it.
 */
package app.daemon;

public class Device2 {
	public String host;
	public String serverID;
	public String username;
	public String password;
}
