package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ServerMain;
import app.daemon.BackupSettings2;

class RedundancyUpdateTask implements Runnable {
	final BackupSettings2 state;
	final RedundancyDetectCommand owner;
	RedundancyUpdateTask(RedundancyDetectCommand owner, BackupSettings2 state) {
		this.owner = owner;
		this.state = state;
	}
	@Override
	public void run() {

		ServerMain.getServerGroup().applyBackupSettings(this.state);
	}
	
}
