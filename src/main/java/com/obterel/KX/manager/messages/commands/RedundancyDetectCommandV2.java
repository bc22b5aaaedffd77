package com.obterel.KX.manager.messages.commands;

public class RedundancyDetectCommandV2 extends RedundancyDetectCommand {

    public static final int INCOMMAND_ID = 348;

	@Override
	protected int getCommandId() {
		return INCOMMAND_ID;
	}

}
