/*
 * Target redundancy configuration: whether a failing transmitter raises an alarm, plus the
 * redundancy groups (kept in their own tables, not in the TARGET_REDUNDANCY JSON text).
 */
package app.daemon;

import com.obterel.KX.manager.devices.MultiViewTarget;
import encoding.BeanFactory;
import encoding.ConfigBase;

public class TargetRedundancy extends ConfigBase {

	private boolean alarm = true;
	private MultiViewTarget[] lists = new MultiViewTarget[0];

	/** Parses the TARGET_REDUNDANCY text; the defaults when it does not parse. */
	public static TargetRedundancy parse(String json) {
		TargetRedundancy t = BeanFactory.parse(TargetRedundancy.class, json);
		return t == null ? new TargetRedundancy() : t;
	}

	public boolean getAlarm() { return alarm; }
	public void setAlarm(boolean alarm) { this.alarm = alarm; }
	public MultiViewTarget[] getLists() { return lists; }
	public void setLists(MultiViewTarget[] lists) { this.lists = lists; }
}
