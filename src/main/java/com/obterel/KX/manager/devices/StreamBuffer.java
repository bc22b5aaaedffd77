/*
 * A frame a transmitter sends in numbered chunks (TransmitterDevice.handleFrameChunk): the frame
 * id, the number of the last chunk taken (-1 before the first, bit 0x8000 set by the last one)
 * and the bytes gathered so far.
 */
package com.obterel.KX.manager.devices;

import java.nio.ByteBuffer;

class StreamBuffer {
	static final int MAX_FRAME_SIZE = 0x10000;

	final TransmitterDevice owner;
	final int frameId;
	int index = -1;
	final ByteBuffer buffer = ByteBuffer.allocate(MAX_FRAME_SIZE);

	StreamBuffer(TransmitterDevice owner, int frameId) {
		this.owner = owner;
		this.frameId = frameId;
	}
}
