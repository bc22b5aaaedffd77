/*
 * Same as DeviceVersionCommand, but getCommandId reports 0x124.
 */
package com.obterel.KX.manager.messages.commands;

public class DeviceVersionV2Command extends DeviceVersionCommand {

	public static final int INCOMMAND_ID = 0x124;

	@Override
	protected int getCommandId() {
		return INCOMMAND_ID;
	}

}
