/*
 * Timer task that ends the process through exitApplication and then cancels the timer that ran it.
 */
package com.obterel.KX.manager.main;

import java.util.Timer;
import java.util.TimerTask;

final class ShutdownTimerTask extends TimerTask {
	ShutdownTimerTask(Timer shutdownTimer2) {
		this.timer = shutdownTimer2; 
		
	}

	final Timer timer;

	@Override
	public void run() {
		ServerMain.exitApplication();
		timer.cancel();
	}
}
