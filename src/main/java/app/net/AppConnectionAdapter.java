/*
 * Adapts a ConnectionEvents object to ConnectionHandler by passing each call through to it.
 * Blocking sends are built from an async send plus a SyncResponseWaiter.
 */
package app.net;

import java.io.IOException;

public class AppConnectionAdapter implements ConnectionHandler{
	private ConnectionEvents appConnection;
	public AppConnectionAdapter(ConnectionEvents appConnection){
		setAppConnection(appConnection);
	}
	@Override
	public Packet sendAndWait(Packet req) throws IOException {
		// The waiter is registered with the send so the connection can hand it the reply. A
		// timeout or an interrupt ends in a null return.
		SyncResponseWaiter waiter = new SyncResponseWaiter(req);
		this.appConnection.sendWithTask(waiter, req);
		try {
			Packet resp = waiter.getResponse();
			return resp;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			e.printStackTrace();
		}
		return null;
	}
	@Override
	public void sendAsync(Packet req, ExpiringTask expringTask) throws IOException {
		this.appConnection.sendWithTask(expringTask, req);
	}
	@Override
	public void send(Packet req) throws IOException{
		this.appConnection.send(req);
	}
	@Override
	public ConnectionEvents getAppConnection() {
		return appConnection;
	}
	public void setAppConnection(ConnectionEvents appConnection) {
		this.appConnection = appConnection;
	}
	
	@Override
	public boolean isSameConnection(ConnectionHandler a){
		if(a!=null){
			// Compares the wrapped connections by identity. The argument must be an
			// AppConnectionAdapter or the cast throws.
			return this.getAppConnection() == ((AppConnectionAdapter)a).getAppConnection();
		}else{
			return false;
		}
	}
	@Override
	public void setConnectedDevice(ConnectedDevice connectedDevice) {
		appConnection.setConnectedDevice(connectedDevice);
		
	}
	@Override
	public void close() {
		this.appConnection.close();
	}
}
