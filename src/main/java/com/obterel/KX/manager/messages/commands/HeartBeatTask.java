/*
 * Sends one heartbeat per run with a count that starts at 0 and rises by one each run. An
 * EofException cancels the task for good, while other I/O errors are printed and the next run
 * still fires.
 */
package com.obterel.KX.manager.messages.commands;

import java.io.IOException;
import java.util.TimerTask;

import org.eclipse.jetty.io.EofException;

final class HeartBeatTask extends TimerTask {
	final HeartBeat owner;
	private int count = 0;
    HeartBeatTask(HeartBeat owner)
	{
		this.owner=owner;
	}
	@Override
	public void run() {
		try {
			owner.sendHeartBeat(count++);
		} 		
		catch (EofException err) {
			cancel();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}    	    
 }
