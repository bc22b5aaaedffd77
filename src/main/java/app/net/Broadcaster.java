/*
 * Sends UDP packets by two routes. sendToAll opens a fresh socket, optionally bound to one local
 * interface, and sends the same bytes to up to three targets on the broadcast port. broadcast
 * sends to the configured UDP listen port through sendRedundant, which turns the limited broadcast
 * address into one send per active IPv4 interface. sendToAddress never sends to an address ending
 * in .255 as a real broadcast; it turns it into 254 unicasts. Failures are printed or logged and
 * swallowed, except in sendPacket, which throws to its caller.
 */
package app.net;

import com.obterel.KX.manager.main.CrossPlatformIpChangeMonitor;
import com.obterel.KX.manager.main.ServerMain;

import encoding.StringUtils2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class Broadcaster {
	private static final Logger log = Log.getLogger(Broadcaster.class);
	
    /**
     * Only the directly addressed path of sendRedundant reads this. Any value above zero adds the
     * packet's data bytes to its debug line.
     */
    public static int sDebugPrintLevel = 0; // 加大此级别可打印每个UDP包的详细内容
	
	private static final String LIMITED_BROADCAST_ADDRESS = "255.255.255.255";

	/**
	 * Read from the web config once, when the class loads. setBroadcastPort overrides it for later
	 * sendToAll calls, while broadcast uses the UDP listen port instead.
	 */
	private static int broadcastPort = ServerMain.getWebConfig().getBroadcastPort();

	public static void setBroadcastPort(int broadcastPort) {
		Broadcaster.broadcastPort = broadcastPort;
	}

	/**
	 * 向指定broadcastAddress发送数据。
	 * 
	 * 为简便起见，目前只支持xx.xx.xx.255形式的broadcastAddress；暂不考虑subnet
	 * 
	 */
	private static void sendToAddress(String broadcastAddress, int port, DatagramSocket broadcastSocket, byte[] outBuf)
			throws IOException {
		// The limited address itself, and any address not ending in .255, is sent as one packet
		// unchanged. The identity comparison matches when callers pass the constant.
		if (broadcastAddress == LIMITED_BROADCAST_ADDRESS || !broadcastAddress.endsWith(".255")) {
			InetAddress addr = InetAddress.getByName(broadcastAddress);
			DatagramPacket sendPacket = new DatagramPacket(outBuf, outBuf.length, addr, port);
			broadcastSocket.send(sendPacket);
			return;
		}

		String addrBase = broadcastAddress.substring(0, broadcastAddress.length() - 3);

		// check if addrBase ends with .255., which is illegal broadcast address.
		if (addrBase.endsWith("255.")) {
			log.debug("Unacceptable broadcast address: {}", broadcastAddress);
			return;
		}

		byte[] sn = InetAddress.getByName(broadcastAddress).getAddress();
		for (int i = 1; i < 255; i++) {
			sn[3] = (byte) i;
			InetAddress sa = InetAddress.getByAddress(sn);
			DatagramPacket sendPacket = new DatagramPacket(outBuf, outBuf.length, sa, port);
			broadcastSocket.send(sendPacket);
		}
	}

	/*
	 * 向特定的IP地址、端口发送一个UDP包。
	 */
	public static void sendPacket(InetAddress ip, int port, Packet p, DatagramSocket sock) throws IOException {
		byte[] outBuf = p.toBytes();

		DatagramPacket sendPacket = new DatagramPacket(outBuf, outBuf.length, ip, port);
		if (sock == null) {
			log.debug("Broadcast socket is null.");
		}
		sock.send(sendPacket);
	}

	/**
	 * 向多个广播地址发送UDP包
	 * 
	 * @param sendBroadcastAddr
	 *            是否发送到全局广播地址255.255.255.255。
	 * @param moreBroadcastAddr:
	 *            非全局广播地址，还是确定的IP地址。
	 * @param bind
	 *            bind==null ==> using default interface; else using specific interface
	 */
	public static void sendToAll(boolean sendBroadcastAddr, String specialBroadcastAddr, String moreBroadcastAddr, Packet p,
			InetAddress bind) {
		// Snapshot of the static port, so one call uses the same port for all three targets even
		// if setBroadcastPort runs meanwhile.
		int broadcastPort = Broadcaster.broadcastPort;

		DatagramSocket sock = null;
		try {
			String interfaceName = "null";
			if (bind != null) {
				// Port 0 lets the system pick a free local port on the given interface address.
				sock = new DatagramSocket(0, bind);
				interfaceName = bind.getHostAddress();
			} else {
				sock = new DatagramSocket();
			}
			byte[] outBuf = p.toBytes();

			// 1:
			if (sendBroadcastAddr == true) {
			    log.debug("Send UDP(Fun2-1) to {}: cmd=0x{} length={}, bind={}.", LIMITED_BROADCAST_ADDRESS + ":" + broadcastPort, Integer.toHexString(p.getCmd()), p.getLength(), interfaceName);
			    
				sendToAddress(LIMITED_BROADCAST_ADDRESS, broadcastPort, sock, outBuf);
			}
			// 2:
			if (moreBroadcastAddr != null && !moreBroadcastAddr.equals("")) {
			    // The additional address is sent before specialBroadcastAddr, even though it comes
			    // later in the parameter list. An empty string counts as absent for both.
			    log.debug("Send UDP(Fun2-2) to {}: cmd=0x{} length={}, bind={}.", moreBroadcastAddr + ":" + broadcastPort, Integer.toHexString(p.getCmd()), p.getLength(), interfaceName);
			    
				sendToAddress(moreBroadcastAddr, broadcastPort, sock, outBuf);
			}

			// 3:
			if (specialBroadcastAddr != null && !specialBroadcastAddr.equals("")) {
			    log.debug("Send UDP(Fun2-3) to {}: cmd=0x{} length={}, bind={}.", specialBroadcastAddr + ":" + broadcastPort, Integer.toHexString(p.getCmd()), p.getLength(), interfaceName);

				sendToAddress(specialBroadcastAddr, broadcastPort, sock, outBuf);
			}
		} catch (SocketException e) {
			// Cannot open DatagramSocket
			e.printStackTrace();
		} catch (UnknownHostException e) {
			// Cannot resolve destination address.
			e.printStackTrace();
		} catch (IOException e) {
			// UDP socket sendToAddress error.
			e.printStackTrace();
		} finally {
			if (sock != null)
				sock.close();
		}
	}

	public static String stackTraceOf(Thread caller) {
		String str = "";
		try {
			StackTraceElement[] t = caller.getStackTrace();
			// Runs from the last element, the outermost frame, to the first, so the entry point
			// prints first. Each line looks like Foo.bar()42, with the line number right after the
			// parentheses.
			for (int i = t.length - 1; i >= 0; i--) {
				str += t[i].getClassName() + "." + t[i].getMethodName() + "()" + t[i].getLineNumber() + "\r\n";
			}
		} catch (Exception e) {
			// Any failure gives an empty string instead of a partial trace.
			return "";
		}
		return str;
	}

	/**
	 * send a udp packet to the udp listen port.
	 * 
	 * @param ip
	 *            destination addr, or null to use 255.255.255.255.
	 * @param p
	 *            udp packet
	 * @param bind
	 *            local interface ip.
	 */
	public static void broadcast(String ip, Packet p, InetAddress bind) {
		// Null means the limited broadcast address. Passing the constant keeps the identity check
		// in sendRedundant true.
		if (ip == null) {
			ip = LIMITED_BROADCAST_ADDRESS;
		}

		int port = ServerMain.getWebConfig().getUdpListenPort();

		sendRedundant(ip, port, p, bind);
	}

	/*
	 * redundant udp packet send; for 255.255.255.255 the packet goes to the broadcast address of
	 * every active IPv4 interface.
	 */
	private static void sendRedundant(String ip, int port, Packet p, InetAddress bind) {
		// string for log print.
		String ipPort = String.format("%s:%d", ip, port);
		String bindStr = "null";
		if (bind != null) {
			bindStr = bind.getHostAddress();
		}

		DatagramSocket sock = null;
		try {
			// special process for 255.255.255.255, otherwise for directly given ip address send
			// redundancy.
			if (ip == LIMITED_BROADCAST_ADDRESS) {
				// A copy of the interface table, where each value holds up, v4, addrIP and
				// addrCast entries. If no interfaces are known, nothing is sent.
				HashMap<String, HashMap<String, Object>> networks = CrossPlatformIpChangeMonitor.copyLocalNetworkInfo();
				if (networks == null || networks.size() == 0)
					return;

				List<String> activeIf = new ArrayList<>();

				byte[] outBuf = p.toBytes();
				for (HashMap<String, Object> n : networks.values()) {
					// The flags are unboxed, so an entry without up or v4 throws, and the outer
					// catch then ends the whole loop.
					if ((Boolean) n.get("up") == false)
						continue;
					if ((Boolean) n.get("v4") == false)
						continue;

					InetAddress addr = (InetAddress) n.get("addrIP");
					if (addr == null)
						continue;

					InetAddress caddr = (InetAddress) n.get("addrCast");
					if (caddr == null)
						continue;

					try {
						sock = new DatagramSocket(0, addr);

						DatagramPacket sendPacket = new DatagramPacket(outBuf, outBuf.length, caddr, port);

						// collect device connection
			            try {
			                // Tracking is best-effort. Its errors are dropped so the send below
			                // still happens.
			                ConnectionTracker.getInstance().recordPacket("outbound", sock.getLocalAddress().getHostAddress(), sock.getLocalPort(), sendPacket);
			            } catch (Exception e) {
			            }
			            
						sock.send(sendPacket);
					} catch (IOException e) {
						// A failure on one interface is printed, and the loop moves on to the
						// next.
						e.printStackTrace();
					} finally {
						if (sock != null)
							sock.close();
					}
				}
			} else {
				sock = new DatagramSocket();

				// Commands marked as trace-ignored skip logging but are still sent.
				if (!AbstractAppConnection.isTraceIgnored(p.getCmd())) {
					if (sDebugPrintLevel > 0) {
						log.debug("Sending Redundancy UDP(Fun1) packet: cmd=0x{}  length={} to={}, bind={} data={}",
								Integer.toHexString(p.getCmd()), p.getLength(), ipPort, bindStr,
								StringUtils2.bytesToString(p.getData()));
					} else {
						log.debug("Sending Redundancy UDP(Fun1) packet: cmd=0x{}  length={} to={}, bind={}",
								Integer.toHexString(p.getCmd()), p.getLength(), ipPort, bindStr);
					}
				}

				byte[] outBuf = p.toBytes();
				// Non-broadcast targets, including host names, are resolved and sent once from an
				// unbound socket. The bind argument appears only in the log on this path.
				InetAddress addr = InetAddress.getByName(ip);
				DatagramPacket sendPacket = new DatagramPacket(outBuf, outBuf.length, addr, port);

	             // collect device connection
	            try {
                    ConnectionTracker.getInstance().recordPacket("outbound", sock.getLocalAddress().getHostAddress(), sock.getLocalPort(), sendPacket);
	            } catch (Exception e) {
	            }

				sock.send(sendPacket);
			}
			return;
		} catch (Exception e) {
		    log.debug("Broadcast.java(Redundancy): Exception: cmd=0x{} length={} to={}, bind={}",
		            Integer.toHexString(p.getCmd()), p.getLength(), ipPort, bindStr);
		    
			e.printStackTrace();
			return;
		} finally {
			if (sock != null)
				sock.close();
		}
	}
}
