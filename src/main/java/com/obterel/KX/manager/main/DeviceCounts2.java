/*
 * Device tallies by state, used for both the rxs and txs sections.
 */
package com.obterel.KX.manager.main;

public class DeviceCounts2 implements CountsMarker
{
	public int active;
	public int standby;
	public int offline;
	public int unmanaged;
}
