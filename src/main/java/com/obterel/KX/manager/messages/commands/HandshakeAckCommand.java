/*
 * Same handshake handling as HandshakeCommand, but reports the acknowledgement id 0x154.
 */
package com.obterel.KX.manager.messages.commands;

public class HandshakeAckCommand extends HandshakeCommand
{
	public static final int INCOMMAND_ID = 0x154;
	
	public HandshakeAckCommand()
    {
        super();
    }

	@Override
	protected int getCommandId() {
		return INCOMMAND_ID;
	}		    
}
