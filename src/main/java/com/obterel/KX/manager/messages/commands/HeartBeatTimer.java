/*
 * Owns the java.util.Timer for one HeartBeat. start runs the task at once and then every 2000 ms
 * on a thread named with the owner's timerTag, and stop cancels that timer.
 */
package com.obterel.KX.manager.messages.commands;

import java.util.Timer;

final class HeartBeatTimer {
	final HeartBeat owner;
	private Timer timer;
	private final HeartBeatTask task;
	HeartBeatTimer(HeartBeat owner) {
		this.owner = owner;
		timer = null;		
		task= new HeartBeatTask(this.owner);
	}

	public void start() {
		timer = new Timer("HeartBeat_Timer"+this.owner.timerTag);
		timer.schedule(task, 0, 2000);
	}

	public void stop() {
		if (timer != null)
			timer.cancel();
	}
}
