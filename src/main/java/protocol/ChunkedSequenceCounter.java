/*
 * Counter of an urgent file transfer: the packets are filled as far as one frame allows, so a
 * transfer needs a quarter of the packets of the 1024-byte default.
 */
package protocol;

import app.net.Packet;

public class ChunkedSequenceCounter extends SequenceCounter {
	/**
	 * A frame of 4096 bytes holds the header, the command, the sequence word, the length word and
	 * the total length prefix of the first packet.
	 */
	@Override
	public int getChunkSize() {
		return 4096 - Packet.HEADER_LENGTH - 6 - getTotalLengthByteCount();
	}
}
