/*
 * Runnable that closes an accepted connection when run; HandshakeCommand dispatches it after
 * marking that connection closed.
 */
package com.obterel.KX.manager.messages.commands;

import app.net.AcceptedConnection;

class ConnectionCloseTask implements Runnable
{
	final HandshakeCommand owner;
	final AcceptedConnection connection;

	ConnectionCloseTask(HandshakeCommand owner, AcceptedConnection connection)
	{
		this.owner = owner;
		this.connection = connection;
	}

	@Override
	public void run() 
	{
		connection.close();				
	}
}
