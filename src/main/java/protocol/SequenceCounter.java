/*
 * Numbers the packets of a multi-packet transfer. Each packet carries the sequence word
 * I2<sequence> and its chunk as V2<data>: the low 15 bits are the packet index from 0, and bit
 * 0x8000 marks the last packet. The data of the first packet starts with the total length of the
 * transfer as a big-endian number of getTotalLengthByteCount bytes.
 */
package protocol;

public class SequenceCounter {
	public static final int LAST_PACKET = 0x8000;
	private static final int INDEX_MASK = 0x7FFF;
	private int index = 0;

	/**
	 * Returns the word for the next packet; remaining is the byte count still to send after it,
	 * so 0 marks the packet as the last. A fresh counter gives 0x8000 for next(0).
	 */
	public synchronized int next(int remaining) {
		int seq = index++ & INDEX_MASK;
		return remaining <= 0 ? seq | LAST_PACKET : seq;
	}

	public boolean isFirst(int seq) {
		return getPacketIndex(seq) == 0;
	}

	public boolean isLast(int seq) {
		return (seq & LAST_PACKET) != 0;
	}

	public int getPacketIndex(int seq) {
		return seq & INDEX_MASK;
	}

	public int getTotalLengthByteCount() {
		return 4;
	}

	public long parseTotalLength(byte[] firstData) {
		long total = 0;
		for (int i = 0; i < getTotalLengthByteCount(); i++)
			total = (total << 8) | (firstData[i] & 0xFF);
		return total;
	}

	/**
	 * Payload bytes per packet, without the total length prefix of the first packet.
	 */
	public int getChunkSize() {
		return 1024;
	}

	public String getSerializationFormat() {
		return "I2<sequence>V2<data>";
	}
}
