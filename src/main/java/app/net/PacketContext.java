/*
 * Bundles one received packet with its connection, session and handler-supplied params so they
 * travel together to packet handlers. The params can be replaced later through setParams.
 */
package app.net;

import com.obterel.KX.manager.session.ManagedSession;

public class PacketContext{

	private Packet rawPacket;
	private ManagedSession session;
	private ConnectionEvents connection;
	private Object params;

	public PacketContext(Packet packet, ConnectionEvents connection, ManagedSession session, Object params){
		this.rawPacket = packet;
		this.session = session;
		this.connection = connection;
		this.params = params;
	}
	
	public Packet getRawPacket(){
		return this.rawPacket;
	}
	
	public ManagedSession getSession(){
		return this.session;
	}
	
	public ConnectionEvents getConnection(){
		return this.connection;
	}
	
	public short getResponseCmd(){
		return this.rawPacket.getResponseCmd();
	}
	
	public Object getParams(){
		return this.params;
	}
	
	public void setParams(Object obj){
		params = obj;
	}
	
	public ConnectedDevice getConnectedDevice(){
		// The connection must be an AcceptedConnection or the cast throws. A null connection
		// returns null rather than an error.
		AcceptedConnection ac = (AcceptedConnection)this.getConnection();
		if(ac == null){
			return null;
		}
		return ac.getConnectedDevice();
	}
}
