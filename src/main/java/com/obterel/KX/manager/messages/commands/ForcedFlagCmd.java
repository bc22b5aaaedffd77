/*
 * Handles incoming command 594 as its multi-view parent does, except that the inherited multiView
 * flag is set to true.
 */
package com.obterel.KX.manager.messages.commands;

public class ForcedFlagCmd extends ConnectMultiViewCommand
{
	public static final int INCOMMAND_ID = 594;

	public ForcedFlagCmd() {
		super();

		multiView = true;
	}
}
