/*
 * Runnable that HandshakeCommand dispatches to record a peer's device id as the secondary server
 * id for one manager index.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ServerMain;

class ServerIpListTask implements Runnable
{
	final HandshakeCommand owner;
	final int managerId;
	final String peerId;

	ServerIpListTask(HandshakeCommand owner, int id, String sip)
	{
		this.owner = owner;
		this.managerId = id;
		this.peerId = sip;
	}

	@Override
	public void run() 
	{
		ServerMain.getServerGroup().setSecondaryServerId(managerId, peerId);				
	}
}
