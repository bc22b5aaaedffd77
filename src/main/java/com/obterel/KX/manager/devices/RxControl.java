/*
 * A control request the server sends to an RX about its connection: the command (5 confirms a
 * connection the RX reported, 3 tears the streams down), the streams concerned, the access mode,
 * and who asked for it (a session id or the server's name). It travels as DeviceProperties, so the
 * command is the location (action code), the requester the name, the streams the mode value and
 * the code the description.
 */
package com.obterel.KX.manager.devices;

public class RxControl extends DeviceProperties {
	private int command;
	private String requester;

	public int getCommand() { return command; }
	public void setCommand(int command) { this.command = command; setLocationId(command); }
	public String getRequester() { return requester; }
	public void setRequester(String requester) { this.requester = requester; setName(requester); }

	public byte getStreams() { return getModeValue() == null ? 0 : getModeValue(); }
	public void setStreams(byte streams) { setModeValue(streams); }

	public void setMode(byte mode) { setAccessModeValue(mode); }
	public void setMode(AccessMode mode) { setAccessMode(mode); }

	public void setCode(String code) { setDescription(code); }
}
