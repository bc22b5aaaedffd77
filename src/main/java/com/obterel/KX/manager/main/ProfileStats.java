/*
 * Profile and schedule section of the overview: counts plus the next trigger's time, name and id.
 */
package com.obterel.KX.manager.main;

public class ProfileStats implements CountsMarker
{
	public int total;
	public int scheduleNum;
	public int activePolling;

	public long nextTriggerTime;
	public String nextProfileName;
	public String nextProfileId;
}
