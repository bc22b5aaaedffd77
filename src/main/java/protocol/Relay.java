/*
 * Operations a handler uses to reach a peer connection: asynchronous send with a match callback,
 * blocking match or result query, one-way forward, and peer access.
 */
package protocol;

import app.net.ConnectionHandler;
import app.net.Packet;

import com.obterel.KX.manager.main.ResultCode;

import java.io.IOException;

public interface Relay {

	public abstract void send(final Packet outPacket, final ParserState callback) throws IOException;

	public abstract ProtocolRecord match(final Packet inPacket);

	public abstract ResultCode getResult(final Packet outPacket);

	public abstract void forward(final Packet outPacket) throws IOException;

	public abstract ConnectionHandler getPeer();

	public abstract void setPeer(ConnectionHandler peer);

}
