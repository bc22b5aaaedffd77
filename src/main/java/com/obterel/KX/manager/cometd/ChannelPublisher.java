/*
 * Forwards events from the application message bus to CometD channels. The single instance opens a
 * handshaken local session, creates one channel for each distinct path in pathByType, and
 * registers itself on the bus. Each event is mapped to a path by its class or its nearest mapped
 * superclass, then published on that channel in its map form. Each publish is counted through
 * Probe, and the event is then passed to the dispatcher's notifyClient.
 */
package com.obterel.KX.manager.cometd;

import com.google.common.eventbus.Subscribe;

import app.event.*;
import app.net.Probe;
import app.event.EventManager;
import app.event.BaseEvent;

import com.obterel.KX.manager.main.Overview;
import com.obterel.KX.manager.main.ServerMain;

import java.util.HashMap;
import java.util.Map;

import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.LocalSession;
import org.cometd.bayeux.server.ServerChannel;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class ChannelPublisher {
	private static final Logger LOG = Log.getLogger(ChannelPublisher.class);
	
	private static ChannelPublisher instance = null;
	
	private final BayeuxServer server;
	private LocalSession session;
	private EventManager eventBus;
	private Overview dispatcher;

	/**
	 * Several event types share a path, for example ConnectionEvent and MultiConnectionEvent both
	 * go to "/connection".
	 */
	private static Map<Class<? extends BaseEvent>, String> pathByType = new HashMap<Class<? extends BaseEvent>, String>();

	/**
	 * Creates the instance on the first call; later calls return it and ignore their argument.
	 */
	public static ChannelPublisher getInstance(BayeuxServer bayeux) {
		if (instance == null) {
			instance = new ChannelPublisher(bayeux);
		}
		return instance;
	}
	
	static {
		pathByType.put(DeviceEvent.class, "/device");
		pathByType.put(ReceiverEvent.class, "/rx");//receiver
		pathByType.put(DeviceDetailEvent.class, "/tx");
		pathByType.put(VmcnEvent.class, "/tx");//transmitter
		pathByType.put(SwitchEvent.class, "/sw");
		pathByType.put(TargetEvent.class, "/target");
		pathByType.put(TGroupEvent.class, "/tgroup");
		pathByType.put(RGroupEvent.class, "/rgroup");
		pathByType.put(PresetEvent.class, "/preset");
		pathByType.put(UserEvent2.class, "/user");
		pathByType.put(UGroupEvent.class, "/ugroup");
		pathByType.put(ConnectionEvent.class, "/connection");
		pathByType.put(MultiConnectionEvent.class, "/connection");
		pathByType.put(SessionEvent.class, "/session");
		pathByType.put(SystemMessageEvent.class, "/system");
		pathByType.put(GlobalStateEvent.class, "/system");
		pathByType.put(SecurityEvent.class, "/system");
		pathByType.put(WarningEvent.class, "/warning");
		pathByType.put(LogEvent.class, "/log");

		pathByType.put(UploadProgressEvent.class, "/upload");
		pathByType.put(UpgradeEvent.class, "/upgrade");

		// add redundancy events subscribe destination
		pathByType.put(ServerEvent.class, "/redundancy");
		pathByType.put(RoleEvent.class, "/redundancy");
		pathByType.put(LastStatusEvent.class, "/redundancy");
		pathByType.put(OverviewEvent.class, "/overview");
		pathByType.put(FavoriteEvent.class, "/favorite");
		pathByType.put(ScheduleEvent.class, "/schedule");
	}

	private ChannelPublisher(final BayeuxServer bayeux) {
		this.server = bayeux;
		this.session = bayeux.newLocalSession("external");
		this.session.handshake();
		// Paths repeat in values(), but createIfAbsent creates each channel only once.
		for (String path : pathByType.values()) {
			bayeux.createIfAbsent(path, new CommControl(this));
		}
		eventBus = ServerMain.getMessageBus();
		eventBus.register(this);
		dispatcher = ServerMain.getOverview(null);
	}

	/**
	 * Checks the event's own class, then each superclass, stopping before BaseEvent itself. A
	 * class that extends DeviceEvent and has no entry of its own resolves to "/device"; a chain
	 * with no mapped class gives null.
	 */
	private String findPath(BaseEvent event) {
		Class<?> clazz = event.getClass();
		String result = null;
		do {
			result = pathByType.get(clazz);
			if (result != null) {
				break;
			}
			clazz = clazz.getSuperclass();
		} while (clazz != BaseEvent.class);
		return result;
	}

	@SuppressWarnings("unchecked")
	public void publish(BaseEvent event) {
		String path = findPath(event);
		if (path == null) {// 订阅目标不存在
			return;
		}
		ServerChannel channel = server.getChannel(path);
		if (channel == null) {// 该订阅通道不存在
			return;
		}
		Map<String, Object> data = (Map<String, Object>) event.toMap();
		channel.publish(session, data, null);
		// Counts one outgoing message for this path.
		Probe.addChannelOut(path, 1L);
	}

	/**
	 * The parameter type is BaseEvent, so the bus delivers every posted subclass here; the channel
	 * publish happens before the dispatcher is notified.
	 */
	@Subscribe
	public void onEvent(BaseEvent event) {
		this.publish(event);
		this.dispatcher.notifyClient(this, event);
	}
}
