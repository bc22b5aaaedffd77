/*
 * Alert record for device, network, server or power problems, whose readable description is
 * assembled from the reason code and two free-text parameters. The parameters are also kept as
 * public fields, along with the sound file name, so they reach the serialized warning map.
 */
package app.event;

import com.obterel.KX.manager.main.CountsMarker;

public class AlertWarning implements CountsMarker {
	public static final String WARNING_NAME = "alertWarning";
	public static final int REASON_DEV_LOST = 1;
	public static final int REASON_NETWORK_UNPLUG = 2;
	public static final int REASON_NETWORK_FAILOVER = 3;
	public static final int REASON_CCKM_LOST = 4;
	public static final int REASON_DEV_PWSUPPLYFAILURE = 5;

	public int reason;
	public String description;
	public boolean alarm;
	public String para1;
	public String para2;
	public String soundFile;

	AlertWarning(int reason, boolean alarm, String soundFileName, String para1, String para2) {
		this.reason = reason;
		this.alarm = alarm;
		this.soundFile = soundFileName;
		this.para1 = para1;
		this.para2 = para2;
		switch(reason) {
			case REASON_DEV_LOST:
				this.description = para1 + " is Offline.";
				break;
			case REASON_NETWORK_UNPLUG:
				// For example, para1 "RX1" and para2 "LAN2" give "The cable from RX1's LAN2 has
				// been unplugged."
				this.description = "The cable from " + para1 + "'s " + para2 + " has been unplugged.";
				break;
			case REASON_NETWORK_FAILOVER:
				this.description = para1 + "'s Network Failover has been detected, " + para2 + " has been active now.";
				break;
			case REASON_CCKM_LOST:
				this.description = "CCKM " + para1 + " server (IP: " + para2 + ") has been disconnect.";
				break;
			case REASON_DEV_PWSUPPLYFAILURE:
				this.description = para1 + "'s power supply failure (" + para2 + ") has been detected.";
				break;
			// Unknown reasons leave the description empty.
			default:
				this.description = "";
		}
	}
}
