/*
 * Builds partial status snapshots of the manager for clients and listeners. computeChangedFlags
 * folds each incoming event into a bitmask of changed categories. notifyClient and notifyListener
 * keep one pending OverviewNotifier per target, and that notifier merges later events into its
 * mask. When the notifier runs, buildSnapshot queries only the managers whose bits are set, and
 * license data is always included. init must run before any getter or buildSnapshot, because the
 * cached manager fields start out null.
 */
package com.obterel.KX.manager.main;

import app.event.BaseEvent;
import app.event.ConnectionEvent;
import app.event.DeviceEvent;
import app.event.EventManager;
import app.event.LogEvent;
import app.event.OverviewEvent;
import app.event.PresetEvent;
import app.event.ScheduleEvent;
import app.event.ServerEvent;
import app.event.SessionEvent;
import app.event.SwitchEvent;
import app.event.UserEvent;
import app.event.UserEvent2;
import app.event.VmcnEvent;
import app.vm.VmManager;
import com.obterel.KX.manager.cometd.ChannelPublisher;
import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.session.ConnectionManager;
import com.obterel.KX.manager.session.KxSessionManager;
import com.obterel.KX.manager.switches.SwitchManager;
import app.user.UserManager;
import listeners.EventListener2;
import encoding.DelayedTaskBase;
import redundancy.ServerGroup;

/**
 * Snapshot of manager's current status.
 */
public final class Overview implements CountsMarker
{
	/**
	 * Manager references cached from ServerMain by init; every getter dereferences them without a
	 * null check.
	 */
	private DeviceManager deviceManager;
	private UserManager users;
	private ConnectionManager connectionManager;
	private ServerGroup serverManager;
	private KxSessionManager sessionManager;
	private EventManager eventBus;
	private SwitchManager switchManager;
	private VmManager resourceManager;

	public Overview()
	{
	}

	public long getCurrentTime()
	{
		return System.currentTimeMillis();
	}

	public DeviceCounts2 getRxs()
	{
		return deviceManager.countReceiverStatus();
	}

	public DeviceCounts2 getTxs()
	{
		return deviceManager.countVideoStatus();
	}

	public UserStats getUsers()
	{
		return users.countUsers();
	}

	public ProfileStats getProfiles()
	{
		return deviceManager.getSchedulerStatus();
	}

	public EventCounts getLogs()
	{
		return eventBus.getTotalCounts();
	}

	public SessionStats getSessions()
	{
		return sessionManager.getConnectionCounts();
	}

	public ServerStats getServers()
	{
		return serverManager.getStatusSnapshot();
	}

	public ConnectionStats getConnections()
	{
		return connectionManager.getStatistics();
	}

	public SwitchStats getSwitches()
	{
		return switchManager.getSwitchCounts();
	}

	/**
	 * The VMs, CNs and streams sections share one resource manager and differ only in the type
	 * code passed to countByType.
	 */
	public ResourceStats getVMs()
	{
		return resourceManager.countByType(1);
	}

	public ResourceStats getCNs()
	{
		return resourceManager.countByType(3);
	}

	public ResourceStats getStreams()
	{
		return resourceManager.countByType(4);
	}

	public LicenseInfo getLicense()
	{
		return ServerMain.getWorkingModeState().getLicenseInfo();
	}

	/**
	 * Initialize field caches.
	 */
	public void init()
	{
		deviceManager = ServerMain.getDeviceManager();
		users = ServerMain.getUserRegistry();
		connectionManager = ServerMain.getSessionRegistry();
		serverManager = ServerMain.getServerGroup();
		sessionManager = ServerMain.getSessionManager();
		eventBus = ServerMain.getMessageBus();
		switchManager = ServerMain.getSwitchManager();
		resourceManager = ServerMain.getVmManager();
	}



	/**
	 * Each flag is a distinct power of two, so several can be OR-ed into one mask. For example, an
	 * RX change plus a log change gives 1 | 16 = 17.
	 */
	public static final int OV_CHANGED_RX = 1;
	public static final int OV_CHANGED_TX = 2;
	public static final int OV_CHANGED_USER = 4;
	public static final int OV_CHANGED_PROFILE = 8;
	public static final int OV_CHANGED_LOG = 16;
	public static final int OV_CHANGED_SESSION = 32;
	public static final int OV_CHANGED_SERVER = 64;
	public static final int OV_CHANGED_CONNECTION = 128;
	public static final int OV_CHANGED_SWITCH = 256;
	public static final int OV_CHANGED_VMCN = 512;

	/**
	 * Device event codes that count as an RX/TX status change; a DeviceEvent with any other code
	 * leaves the mask unchanged.
	 */
	private static final int[] trackedEventTypes = {
			274,
			269,
			260,
			261,
			262,
			267,
			270,
	};

	/**
	 * Returns the given flags with this event's bits OR-ed in and never clears a bit, so repeated
	 * calls accumulate. Only the first matching instanceof branch applies, so an event matching
	 * two types is handled by the earlier one.
	 */
	public static int computeChangedFlags(BaseEvent event, int flags)
	{
		int eventCode = event.getEventType();

		if (event instanceof DeviceEvent)
		{
			for (int i = 0; i < trackedEventTypes.length; i++)
			{
				if (eventCode == trackedEventTypes[i])
				{
					// The event's entity is cast to DeviceBase2; a receiver sets the RX bit,
					// anything else sets the TX bit.
					if ( ((DeviceBase2) ((DeviceEvent) event).getEntity()).isReceiver() )
						flags |= OV_CHANGED_RX;
					else
						flags |= OV_CHANGED_TX;
				}
			}
		}
		else if (event instanceof PresetEvent)
		{
			flags |= OV_CHANGED_PROFILE;
		}
		else if (event instanceof ScheduleEvent)
		{
			flags |= OV_CHANGED_PROFILE;
		}
		else if (event instanceof UserEvent2)
		{
			if (eventCode == 8193 ||
					eventCode == 8194 ||
					eventCode == 1028)
			{
				flags |= OV_CHANGED_USER;
			}
		}
		else if (event instanceof UserEvent)
		{
			if (eventCode == 8193 ||
					eventCode == 8194 ||
					eventCode == 1028)
			{
				flags |= OV_CHANGED_USER;
			}
		}
		else if (event instanceof SessionEvent)
		{
			// Every session event marks sessions, and code 1056 also marks the users section.
			flags |= OV_CHANGED_SESSION;
			if (eventCode == 1056)
				flags |= OV_CHANGED_USER;
		}
		else if (event instanceof LogEvent)
		{
			flags |= OV_CHANGED_LOG;
		}
		else if (event instanceof ConnectionEvent)
		{
			flags |= OV_CHANGED_CONNECTION;
		}
		else if (event instanceof ServerEvent)
		{
			// Takes the server group's current snapshot and applies it back. Only when
			// applyStatusSnapshot returns true are the server, TX and RX sections all marked.
			ServerGroup serverGroup = ServerMain.getServerGroup();
			ServerStats status = serverGroup.getStatusSnapshot();
			if (serverGroup.applyStatusSnapshot(status))
			{
				flags |= OV_CHANGED_SERVER | OV_CHANGED_TX | OV_CHANGED_RX;
			}
		}
		else if (event instanceof SwitchEvent)
		{
			flags |= OV_CHANGED_SWITCH;
		}
		else if (event instanceof VmcnEvent)
		{
			flags |= OV_CHANGED_VMCN;
		}
		return flags;
	}

	/**
	 * An empty mask returns null so nothing is built. Otherwise each set bit adds its named
	 * section; for example, mask 17 yields "rxs" and "logs" plus "license", which is added for
	 * every non-empty mask.
	 */
	public OverviewEvent buildSnapshot(int changedFlags)
	{
		if (changedFlags == 0)
			return null;

		OverviewEvent ev = new OverviewEvent();

		if ((changedFlags & OV_CHANGED_RX) != 0)
			ev.addOverview("rxs", getRxs());
		if ((changedFlags & OV_CHANGED_TX) != 0)
			ev.addOverview("txs", getTxs());
		if ((changedFlags & OV_CHANGED_USER) != 0)
			ev.addOverview("users", getUsers());
		if ((changedFlags & OV_CHANGED_PROFILE) != 0)
			ev.addOverview("profiles", getProfiles());
		if ((changedFlags & OV_CHANGED_LOG) != 0)
			ev.addOverview("logs", getLogs());
		if ((changedFlags & OV_CHANGED_SESSION) != 0)
			ev.addOverview("sessions", getSessions());
		if ((changedFlags & OV_CHANGED_SERVER) != 0)
			ev.addOverview("servers", getServers());
		if ((changedFlags & OV_CHANGED_CONNECTION) != 0)
			ev.addOverview("connections", getConnections());
		if ((changedFlags & OV_CHANGED_SWITCH) != 0)
			ev.addOverview("switches", getSwitches());
		// One VMCN bit refreshes all three resource sections together.
		if ((changedFlags & OV_CHANGED_VMCN) != 0)
		{
			ev.addOverview("vms", getVMs());
			ev.addOverview("cns", getCNs());
			ev.addOverview("streams", getStreams());
		}
		ev.addOverview("license", getLicense());
		return ev;
	}

	public void notifyClient(ChannelPublisher client, BaseEvent event)
	{
		// Locking on DelayedTaskBase.class makes lookup plus scheduling atomic across threads. The
		// first event for a client creates and schedules a notifier, and later events only merge
		// into its pending mask while it is still found.
		synchronized (DelayedTaskBase.class)
		{
			OverviewNotifier notifier = (OverviewNotifier) DelayedTaskBase.find(client,
					OverviewNotifier.class);
			if (notifier == null)
			{
				notifier = new OverviewNotifier(this, client, event);
				notifier.schedule();
			}
			else
			{
				notifier.accumulate(event);
			}
		}
	}

	public void notifyListener(EventListener2 listener, BaseEvent event)
	{
		// Same coalescing as notifyClient, keyed by the listener instead of a client.
		synchronized (DelayedTaskBase.class)
		{
			OverviewNotifier notifier = (OverviewNotifier) DelayedTaskBase.find(listener,
					OverviewNotifier.class);
			if (notifier == null)
			{
				notifier = new OverviewNotifier(this, listener, event);
				notifier.schedule();
			}
			else
			{
				notifier.accumulate(event);
			}
		}
	}

}
