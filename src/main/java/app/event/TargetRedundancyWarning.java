/*
 * Warning record for a transmitter redundancy problem, with public fields for serialization and a
 * description chosen from the reason code.
 */
package app.event;

import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.main.CountsMarker;

public class TargetRedundancyWarning implements CountsMarker {
	public static final String WARNING_NAME = "target_redundancy";
	public static final int REASON_TX_LOST = 1;
	public static final int REASON_NO_VIDEO = 2;

	public int reason;
	public String description;
	public boolean alarm;
	public TransmitterDevice tx;

	TargetRedundancyWarning(TransmitterDevice tx, int reason, boolean alarm) {
		this.reason = reason;
		this.tx = tx;
		this.alarm = alarm;
		switch(reason) {
			case REASON_TX_LOST:
				this.description = "TX lost";
				break;
			case REASON_NO_VIDEO:
				this.description = "TX no video singal";
				break;
			// Reasons other than 1 and 2 get an empty description, which WarningEvent still
			// formats into its message.
			default:
				this.description = "";
		}
	}

}
