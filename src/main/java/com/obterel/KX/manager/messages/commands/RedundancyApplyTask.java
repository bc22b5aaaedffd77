/*
 * Runnable that HandshakeCommand dispatches to apply settings rebuilt from a peer's report to the
 * server group, outside the handshake handler.
 */
package com.obterel.KX.manager.messages.commands;

import app.daemon.BackupSettings2;
import com.obterel.KX.manager.main.ServerMain;

class RedundancyApplyTask implements Runnable
{
	final HandshakeCommand owner;
	final BackupSettings2 serverInfo;

	RedundancyApplyTask(HandshakeCommand owner, BackupSettings2 serverInfo)
	{
		this.owner = owner;
		this.serverInfo = serverInfo;
	}

	@Override
	public void run() 
	{
		ServerMain.getServerGroup().applyRedundancySettings(null, this.serverInfo, false);
	}
}
