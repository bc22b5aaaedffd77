/*
 * Switches of the device command paths.
 */
package com.obterel.KX.manager.messages.commands;

public final class CommandOptions {
	/**
	 * A firmware upgrade is spooled to a file and fed to each device connection from its send
	 * queue (AbstractAppConnection.setUpgradeFile), rather than sent from memory in one go.
	 */
	public static final boolean ENABLE_DEFERRED_SEND_QUEUE = true;

	private CommandOptions() {
	}
}
