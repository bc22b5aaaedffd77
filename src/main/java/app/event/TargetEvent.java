/*
 * Event about a device target, keyed by the target's id. The target is exposed as the event's
 * entity and added to the serialized map. A previous target can also be kept for change events,
 * readable through getOldTarget.
 */
package app.event;

import com.obterel.KX.manager.devices.BaseEntity;
import com.obterel.KX.manager.devices.DeviceTarget;

import java.util.Map;

public class TargetEvent extends BaseEvent implements EntityHolder {
	private DeviceTarget target;
	private DeviceTarget oldTarget;
	
	public TargetEvent(int eventType, DeviceTarget target,
	                   DeviceTarget oldTarget) {
		// Chains to the two-argument constructor first, so the id comes from the new target; a
		// null target throws there before oldTarget is assigned.
		this(eventType, target);
		this.oldTarget = oldTarget;
	}
	
	public TargetEvent(int eventType, DeviceTarget target) {
		super(eventType, target.getId());
		this.target = target;
	}
	
	public DeviceTarget getTarget() {
		return target;
	}
	
	public DeviceTarget getOldTarget() {
		return oldTarget;
	}
	
	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();
		if (target != null) {
			map.put("target", getTarget());
		}
		return map;
	}
	
	@Override
	public BaseEntity getEntity() {
		return target;
	}
}
