/*
 * A command for the server itself, passed by the facade to DeviceManager.runServerCommand.
 */
package com.obterel.KX.manager.main;

public class ServerCommand {
}
