/*
 * Holds a host string and a port, but every port read goes through getPort, which uses the port
 * registered for the host with PortManager and falls back to 9120. The stored port field is
 * never read. Instances come from host text, raw address bytes, a "host:port" string via
 * parse, or a copy, and turn into an InetSocketAddress or "host:port" text.
 */
package app.net;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Objects;

import com.obterel.KX.manager.main.PortManager;

public class HostPortAddress {

	private String host;

	private int port;

	public HostPortAddress() {

	}

	/**
	 * A null source leaves the default values: a null host and port 0.
	 */
	public HostPortAddress(HostPortAddress pAdress) {
		if (pAdress != null) {
			this.host = pAdress.getHost();
			this.port = pAdress.getPort();
		}
	}

	public static HostPortAddress parse(String hostPortText) {
		final int cI = hostPortText.indexOf(':');
		String host;
		int port;
		if (cI >= 0) {
			host = hostPortText.substring(0, cI);
			port = Integer.parseInt(hostPortText.substring(cI + 1));
		}
		else {
			host = hostPortText;
			port = 0;
		}
		return new HostPortAddress(host, port);
	}

	/**
	 * Constructor for HostPortAddress.
	 */
	public HostPortAddress(byte[] host, int port) {
		String hostName = "";
		// Raw address bytes become dotted text; a null array, or one that getByAddress rejects,
		// leaves the host empty.
		if (host != null) {
			try {
				hostName = InetAddress.getByAddress(host).getHostAddress();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		this.host = hostName;
		this.port = port;
	}
	/**
	 * Constructor for HostPortAddress.
	 */
	public HostPortAddress(String host, int port) {
		if (host == null) {throw new IllegalArgumentException("Host is null");}
		this.host = host.trim();
		this.port = port;
	}

	@Override
	public boolean equals(Object otherObject) {
		if (this == otherObject) {return true;}
		if ((otherObject == null) || (getClass() != otherObject.getClass())) {return false;}

		final HostPortAddress other = (HostPortAddress) otherObject;
		// Hosts compare as stored strings and ports as getPort values, so the stored port fields
		// are never compared.
		if (!Objects.equals(this.host, other.host)) {return false;}

		return ((this.getPort()) == other.getPort());
	}

	@Override
	public int hashCode() {
		// Uses the port from getPort, e.g. a host hash of 100 with port 80 gives 3180.
		return 31 * Objects.hashCode(this.host) + this.getPort();
	}

	/**
	 * Returns the host.
	 * 
	 * @return String
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Returns the port registered for the host, or 9120 if none is registered.
	 * 
	 * @return int
	 */
	public int getPort() {
		// The stored port field is not consulted, and a registered value of 0 or below also falls
		// back to 9120.
		final int port = PortManager.getRegisteredPort(this.host);
		if (port > 0) {
			return port;
		}
		return 9120;
	}

	public InetSocketAddress toSocketAddress() {
		return new InetSocketAddress(getHost(), getPort());
	}

	/**
	 * Sets the host.
	 * 
	 * @param host The host to set
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Sets the port.
	 * 
	 * @param port The port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public String toString() {
		return this.host + ":" + this.getPort();
	}

	/**
	 * Null-tolerant comparison: both null gives true. Effective ports are compared first, then
	 * hosts, with reference equality as a shortcut and null hosts allowed.
	 */
	public static boolean equalAddresses(HostPortAddress a, HostPortAddress b){
		if(a == null && b == null)
			return true;
		if(a == null || b == null)
			return false;
		if(a.getPort() != b.getPort())
			return false;
		final String ahost = a.getHost();
		final String bhost = b.getHost();
		if(ahost != bhost){
			if(ahost == null || bhost == null)
				return false;
			return ahost.equals(bhost);
		}
		return true;
	}
}
