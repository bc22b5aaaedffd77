/*
 * Reply to a property read (0x203): the result code and the property text, key=value entries each
 * ended by a backslash.
 */
package com.obterel.KX.manager.messages.commands;

import protocol.ProtocolRecord;

public class PropertiesResponsePayload implements ProtocolRecord {
	public short rc;
	public String properties;
}
