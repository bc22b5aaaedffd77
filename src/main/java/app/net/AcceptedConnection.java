/*
 * Represents a server-accepted socket connection and its optional link to one device. The static
 * accept factory builds the connection, registers it with the connection registry and records it in the
 * connection tracker, and onClose undoes both. Connection events go through onEvent to the bound
 * device, so nothing is delivered while no device is bound. setConnectedDevice fires the
 * DISCONNECT/CONNECT pair when the binding changes.
 */
package app.net;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import com.obterel.KX.manager.main.ServerMain;

/**
 ** 由服务端主动接受连接创建(Acceptor)的连接。
 **/
@JsonIgnoreProperties({"connector", "endPoint"})
public class AcceptedConnection extends AbstractAppConnection{
	private static final Logger log = Log.getLogger(AcceptedConnection.class);
	
	protected ConnectedDevice connectedDevice;
	private Object connector;
	
	public static AcceptedConnection accept(Connector connector, EndPoint endPoint){
			AcceptedConnection newConn = new AcceptedConnection(connector, endPoint);
			
			ServerMain.getConnectionRegistry().addConnection(newConn);
			
			ConnectionTracker.getInstance().updateConnection(endPoint.getLocalAddr(), endPoint.getLocalPort(), endPoint.getRemoteAddr(), endPoint.getRemotePort(), "ACPT");
			
	        try {
	            ConnectionTracker.getInstance().recordConnection("inbound", endPoint.getLocalAddr(), endPoint.getLocalPort(), endPoint.getRemoteAddr(), endPoint.getRemotePort(), "connect/accepted");
	        } catch (Exception e) {
	            // ignore error here
	        }
	        
			return newConn;
	}
	// Protected, so outside code creates instances through accept, which also registers them.
	protected AcceptedConnection(Object connector, EndPoint endp){
		super(endp);
		this.connector = connector;
	}
	
	public Object getConnector(){
		return connector;
	}
	
	@Override
	public void onEvent(ConnectionEvent event, AbstractAppConnection conn){
		// The conn argument is ignored, and the device always sees this connection as the source.
		if (connectedDevice != null)
			connectedDevice.onConnectionEvent(event, this);
	}
	
	@Override
	public void setConnectedDevice(ConnectedDevice connectedDevice){
		// The old device gets DISCONNECT when the new one is null, has a null id, or has a different
		// id. For example, going from A to B gives A a DISCONNECT and B a CONNECT, while setting A
		// and then A again gives only a CONNECT.
		if(this.connectedDevice != null){
			String newDeviceId = null;
			if(connectedDevice != null){
				newDeviceId = connectedDevice.getId();
			}
			if(newDeviceId == null || !StringUtils.equals(getConnectedDeviceId(), newDeviceId)){
				this.onEvent(ConnectionEvent.DISCONNECT, this);
			}
		}
		
		this.connectedDevice =  connectedDevice;
		// With a null device this does nothing, because onEvent needs a bound device.
		this.onEvent(ConnectionEvent.CONNECT, this);
	}
	
	@Override
	public void onClose(){
		ConnectionTracker.getInstance().updateConnection(_endp.getLocalAddr(), _endp.getLocalPort(), _endp.getRemoteAddr(), _endp.getRemotePort(), "AWAY");
		
		try {
		    ConnectionTracker.getInstance().recordConnection("inbound", _endp.getLocalAddr(), _endp.getLocalPort(),
		            _endp.getRemoteAddr(), _endp.getRemotePort(), "close/disconnected");
		} catch (Exception e) {
		    // ignore error here
		}
		
		super.onClose();
		ServerMain.getConnectionRegistry().removeConnection(this);
		// Cleared last, after removal from the connection registry, so the device can still be reached
		// through onEvent while super.onClose runs.
		this.connectedDevice = null;
	}
	
	@Override
	@JsonIgnore
	public ConnectedDevice getConnectedDevice(){
		return connectedDevice;
	}
	public String getConnectedDeviceId(){
		if(connectedDevice == null)
			return null;
		return connectedDevice.getId();
	}
	@Override
	public void closeOldSocket(){
		super.closeOldSocket();
		// Drops the binding directly, without sending DISCONNECT to the device.
		this.connectedDevice = null;
	}
}
