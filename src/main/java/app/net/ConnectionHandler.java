/*
 * Sending contract for one connection: a blocking request and response, a send with an expiring
 * task, or a plain send. It also covers device binding, closing and identity comparison.
 */
package app.net;

import java.io.IOException;

public interface ConnectionHandler {

	/**
	 * 发送指定命令字的命令，并阻塞等待其响应包
	 * @param req  请求包
	 * @return
	 * @throws IOException  发送数据时出错
	 */
	Packet sendAndWait(Packet req) throws IOException;
	void sendAsync(Packet req, ExpiringTask expringTask) throws IOException;
	void send(Packet req) throws IOException;
	ConnectionEvents getAppConnection();
	void setConnectedDevice(ConnectedDevice connectedDevice);
	void close();
	
	public boolean isSameConnection(ConnectionHandler a);
	
}
