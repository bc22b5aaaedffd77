/*
 * Protocol record with an rxId, a mode and reserved bytes.
 */
package com.obterel.KX.manager.session;

import protocol.ProtocolRecord;

public class RxModeRecord implements ProtocolRecord {
	public byte[]   rxId;
	public short    mode;
	public byte[]   reserved;
}
