/*
 * Protocol record with a target id, stream permission, monitor byte and reserved bytes.
 */
package com.obterel.KX.manager.session;

import protocol.ProtocolRecord;

public class TargetPermission implements ProtocolRecord {
	public byte[]            targetId;
	public short             streamPerm;
	public byte              monitor;
	public byte[]            reserved;
}
