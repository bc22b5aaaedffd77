/*
 * Info, warn and error counters that can be copied, incremented, reset and compared. increment
 * maps severity 8 to error, 4 to warn and 2 to info, and ignores any other severity.
 */
package com.obterel.KX.manager.main;

/**
 * A data holder suitable for JSON transport.
 */
public class EventCounts implements CountsMarker
{
	public int info;
	public int warn;
	public int error;

	public EventCounts(EventCounts from)
	{
		copyFrom(from);
	}

	public EventCounts()
	{
	}

	public void copyFrom(EventCounts from)
	{
		this.info = from.info;
		this.warn = from.warn;
		this.error = from.error;
	}

	public void increment(int severity)
	{
		if (severity == 8)
			error++;
		else if (severity == 4)
			warn++;
		else if (severity == 2)
			info++;
	}

	public void reset()
	{
		info = warn = error = 0;
	}

	private boolean isZero()
	{
		return info == 0 && warn == 0 && error == 0;
	}
	
	/**
	 * Returns true when at least one counter is negative.
	 */
	private boolean isValid()
	{
		return info < 0 || warn < 0 || error < 0;
	}

	/**
	 * Returns false only when newResult is null, and true otherwise. Along the way it may subtract
	 * a difference from this object or reset it to zero.
	 */
	public boolean update(EventCounts lastResult, EventCounts newResult)
	{
		if (newResult == null)
			return false;

		if (lastResult != null)
		{
			// Adjust Computed Values on stale data.
			EventCounts diff = subtract(lastResult, newResult, null);
			if (diff != null)
				subtract(this, diff, this);
		}

		if ( isValid() )
			reset();

		EventCounts deltaSinceLastUpdate = subtract(newResult, this, null);
		if (deltaSinceLastUpdate != null && ! deltaSinceLastUpdate.isValid() )
			reset();

		return true;
	}

	/**
	 * Writes a − b into out, or into a new instance when out is null. Returns null when either
	 * input is null or when no component of the difference is negative. For example, info 5 − 3 =
	 * 2 with warn and error both zero gives null.
	 */
	private static EventCounts subtract(EventCounts a, EventCounts b, EventCounts out)
	{
		if (a == null || b == null)
			return null;

		if (out == null)
			out = new EventCounts();

		out.info = a.info - b.info;
		out.warn = a.warn - b.warn;
		out.error = a.error - b.error;

		if (out.isValid())
			return out;

		return null;
	}

}
