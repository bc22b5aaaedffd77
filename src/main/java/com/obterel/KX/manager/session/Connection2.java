/*
 * A live connection from a receiver to a target: the StreamLaunch record plus the resolved
 * receiver and target objects (ConnectionManager.resolveEndpoints fills them in).
 */
package com.obterel.KX.manager.session;

import com.obterel.KX.manager.devices.DeviceTarget;
import com.obterel.KX.manager.devices.RxDevice;

import app.user.User;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Connection2 extends StreamLaunch {
	private RxDevice rx;
	private DeviceTarget target;

	public Connection2() {
	}

	/** A new connection opened by the user of the session (none when the session is null). */
	public Connection2(ManagedSession session, String rxId, String targetId, byte streams, byte mode) {
		super(userIdOf(session), session == null ? "" : session.getUsername(), rxId, targetId, streams, mode);
	}

	/** A connection rebuilt from its record, with the endpoints not yet resolved. */
	public Connection2(StreamLaunch launch) {
		super(launch);
	}

	private static String userIdOf(ManagedSession session) {
		User user = session == null ? null : session.getLoginUser();
		return user == null ? "" : user.getId();
	}

	@JsonIgnore
	public RxDevice getRx() {
		return rx;
	}

	public void setRx(RxDevice rx) {
		this.rx = rx;
	}

	@JsonIgnore
	public DeviceTarget getTarget() {
		return target;
	}

	public void setTarget(DeviceTarget target) {
		this.target = target;
	}

	/** Name and formatted id of the target, or the bare target id while it is not resolved. */
	@JsonIgnore
	public String getTargetCombinedName() {
		return target == null ? getTargetId() : target.getCombinedName();
	}
}
