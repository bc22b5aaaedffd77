/*
 * Per-user event counters stamped with the time they were last checked. userId is excluded from
 * JSON.
 */
package com.obterel.KX.manager.main;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * EventCounts of a single user; the user ID is not serialized.
 */
public class UserEventCounts extends EventCounts
{
	public long lastChecked;
	@JsonIgnore
	public String userId;

	public UserEventCounts()
	{
		// Zero marks counts that have never been checked.
		lastChecked = 0;
	}

	public UserEventCounts(String userId, EventCounts src)
	{
		super(src);
		this.userId = userId;
		lastChecked = System.currentTimeMillis();
	}

	public UserEventCounts(String userId, long timestamp, int info, int warn, int error)
	{
		this.userId = userId;
		this.lastChecked = timestamp;
		this.info = info;
		this.warn = warn;
		this.error = error;
	}

	/**
	 * Adds delta's values to the counts, then stamps lastChecked
	 * with the current time.
	 */
	public void accumulate(EventCounts delta)
	{
		info += delta.info;
		warn += delta.warn;
		error += delta.error;
		lastChecked = System.currentTimeMillis();
	}

	@Override
	public void reset()
	{
		super.reset();
		lastChecked = System.currentTimeMillis();
	}

}
