/*
 * Runnable that sends a login-required message with the session name when the session's location
 * id is 2. Otherwise it sets a fixed description and has the receiver execute the session against
 * the stored target.
 */
package com.obterel.KX.manager.devices;

class ExecuteTask implements Runnable {
	private final RxDevice target;
	private final DeviceProperties session;
	private final DeviceTarget bsItem;
	private final DeviceManager owner;

	ExecuteTask(DeviceManager owner, DeviceProperties session, RxDevice target, DeviceTarget bsItem) {
		this.owner = owner;
		this.session = session;
		this.target = target;
		this.bsItem = bsItem;
	}

	@Override
	public void run() {
		if (session.getLocationId().intValue() == 2) {
			target.sendLoginRequired(false, session.getName());
		} else {
			session.setDescription("11112222");
			target.execute(session, bsItem);
		}
	}
}
