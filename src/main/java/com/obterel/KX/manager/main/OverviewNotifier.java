/*
 * Delayed task, one per client or listener, that collects change flags from events. After the 500
 * ms delay given to DelayedTaskBase it builds a single snapshot through Overview.buildSnapshot.
 * Each constructor sets exactly one of client and listener and leaves the other null.
 */
package com.obterel.KX.manager.main;

import app.event.BaseEvent;
import app.event.OverviewEvent;
import com.obterel.KX.manager.cometd.ChannelPublisher;
import listeners.EventListener2;
import encoding.DelayedTaskBase;

class OverviewNotifier extends DelayedTaskBase
{
	final Overview overview;
	final ChannelPublisher client;
	final EventListener2 listener;
	int pendingFlags;

	private static final long DELAY_MS = 500;	// half second

	public OverviewNotifier(Overview overview, ChannelPublisher client, BaseEvent event)
	{
		super(client, DELAY_MS);
		this.overview = overview;
		this.client = client;
		this.listener = null;
		this.pendingFlags = 0;
		accumulate(event);
	}

	public OverviewNotifier(Overview overview, EventListener2 listener, BaseEvent event)
	{
		super(listener, DELAY_MS);
		this.overview = overview;
		this.listener = listener;
		this.client = null;
		this.pendingFlags = 0;
		accumulate(event);
	}

	/**
	 * A client is published to only when the snapshot is non-null and has sections. A listener is
	 * called regardless, so it receives null when no flags were collected.
	 */
	@Override
	public void run()
	{
		OverviewEvent snapshot = overview.buildSnapshot(pendingFlags);
		if (snapshot != null && snapshot.overviewCount() > 0)
		{
			if (client != null)
				client.publish(snapshot);
		}
		if (listener != null)
		{
			listener.onOverview(snapshot);
		}
	}

	/**
	 * Has no lock of its own; the calls shown (constructors and Overview's notify methods) run
	 * under the DelayedTaskBase.class lock.
	 */
	public void accumulate(BaseEvent event)
	{
		pendingFlags = Overview.computeChangedFlags(event, pendingFlags);
	}

}
