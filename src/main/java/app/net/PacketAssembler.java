/*
 * Builds one Packet per parsed message from parser segments, reading segment 1 as the header and
 * segment 2 as the body. The header pass hands the packet to matchesRequest and returns its length
 * as the match size. Completion parses the body and hands the packet to matchesResponse, and
 * onStart drops the buffer so the next message gets a new Packet.
 */
package app.net;

import java.util.List;

class PacketAssembler implements ParseHandler {
	final AbstractAppConnection connection;
	Packet buffer;
	boolean headerRead;
	
	public PacketAssembler(AbstractAppConnection connection) {
		this.connection = connection;
		this.buffer = null;
		this.headerRead = false;
		onStart();
	}
	
	@Override
	public void onStart() {
		headerRead = false;
		if (this.buffer != null)
			this.buffer = null;
	}
	
	@Override
	public int onComplete(List<ParsedSegment> segments) {
		// Without a body segment at index 2, nothing is parsed or reported.
		if (segments.size() < 3)
			return 0;
		if (!headerRead)
			readHeader(segments);
		ParsedSegment ps = segments.get(2);
		buffer.parseData(ps._buf, ps._begin, ps._size);
		connection.matchesResponse(buffer);
		return 0;
	}
	
	@Override
	public int computeMatchSize(int index, List<ParsedSegment> segments) {
		if (segments.size() < 2)
			return 0;
		readHeader(segments);
		connection.matchesRequest(buffer);
		return buffer.getLength();
	}
	
	private int readHeader(List<ParsedSegment> segments) {
		ParsedSegment ps = segments.get(1);
		if (this.buffer == null) {
			this.buffer = new Packet();
		}
		this.buffer.parseHeader(ps._buf, ps._begin, ps._size);
		this.headerRead = true;
		return 0;
	}
}
