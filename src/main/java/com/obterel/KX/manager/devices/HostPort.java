/*
 * Splits an address at ':' or '-' and keeps the first two pieces as host and port. A port above 0
 * is lowered by one, so "host:3" gives port 2, and an address with no separator gets port 0.
 */
package com.obterel.KX.manager.devices;

public class HostPort
{
	public String host;
	public int port;
	
	private static final String SEPARATOR_PATTERN = "[:-]";
	
	public HostPort(String address)
	{
		String[] tmp = address.split(SEPARATOR_PATTERN);
		if (tmp.length >= 2)    //has port
		{
			this.host = tmp[0];
			this.port = Integer.valueOf(tmp[1]);
			if (this.port > 0)
			{
				this.port -= 1;
			}
			else
			{
				this.port = 0;
			}
		}
		else
		{
			this.host = address;
			this.port = 0;
		}
	}
}
