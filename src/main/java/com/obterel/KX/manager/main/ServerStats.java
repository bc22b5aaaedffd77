/*
 * Server group section of the overview, also passed to applyStatusSnapshot on server events.
 */
package com.obterel.KX.manager.main;

public class ServerStats implements CountsMarker
{
	public int total;
	public int mode;
	public int state;
	public int status;
	public String peerAddr;
}
