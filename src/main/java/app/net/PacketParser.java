/*
 * Parses incoming bytes into packets by handing a fixed state table, a buffer pool and a handler
 * to StateMachineParser. The table is a static, non-final array shared by every parser instance.
 */
package app.net;

import org.eclipse.jetty.io.Buffers;

public class PacketParser extends StateMachineParser{
	
	static ParserState[] STATES = new ParserState[]{
		new ParserState(0,1,0,null,0,0,0,0),
		new ParserState(1,2,1,Packet.PREAMABLE,4,0,0,0),	
		new ParserState(2,3,2,null,0,12,0,0),	
		new ParserState(3,4,3,null, 0,0,2,0),	
		new ParserState(4,0,6,null, 0,0,0,0),	
		// terminal entry of the state table
		new ParserState(-1,0,-1,null, 0, 0, 0, 0)					
	};
	
	public PacketParser(Buffers buffers, ParseHandler handler) {
		super(STATES, buffers, handler);
	}	
}
