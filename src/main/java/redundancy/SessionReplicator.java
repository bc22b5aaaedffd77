/*
 * Mirrors sessions, stream connections and per-Rx connection mappings between this manager and a
 * peer Group of its manager slot. On start it registers on the event bus and pushes snapshots of the
 * local stores. After that, each local session, connection, mapping or settings event is forwarded
 * as a serialized message. Peer messages enter through handleMessage into three pending caches,
 * each with its own lock, which getSessions, getConnections and getMrConnections read.
 * flushPending later writes the caches into the local stores and nulls them. init must run before
 * start, and a cache only accepts item messages after a snapshot message has created it.
 */
package redundancy;

import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.session.Connection2;
import com.obterel.KX.manager.session.ConnectionKey;
import com.obterel.KX.manager.session.ConnectionManager;
import com.obterel.KX.manager.session.KxSessionManager;
import com.obterel.KX.manager.session.ManagedSession;
import com.obterel.KX.manager.session.SessionInfo;
import com.obterel.KX.manager.session.StreamLaunch;
import com.google.common.eventbus.Subscribe;

import app.event.ConnectionEvent;
import app.event.EventManager;
import app.event.MultiConnectionEvent;
import app.event.SessionEvent;
import app.event.GlobalStateEvent;

import app.user.User;
import app.user.UserManager;

import encoding.BeanFactory;
import encoding.StringUtils2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class SessionReplicator implements Replicator {
	private static final Logger log = Log.getLogger(SessionReplicator.class);

	private KxSessionManager sessionStore = null;
	private ConnectionManager connectionStore = null;
	private UserManager userRegistry = null;
	/**
	 * Peer sessions keyed by session id. This stays null until a 20489 message arrives, and
	 * session item messages are dropped while it is null.
	 */
	private Map<String, SessionInfo> osdSessions = null;
	/**
	 * Peer connections keyed by StreamLaunch id. A 20490 message creates it, and item messages are
	 * dropped while it is null.
	 */
	private Map<String, StreamLaunch> connectionsById = null;
	/**
	 * Peer mappings keyed by Rx id, then by consId. A 20533 message creates it holding only one
	 * mapping, and 1074 messages add the rest.
	 */
	private Map<String, Map<String, ConnectionKey>> mrConnections = null;
	/**
	 * osdLock, connectionLock and mrLock guard the three caches above in that order, so the three
	 * kinds of update never block each other.
	 */
	private Object osdLock = new Object();
	private Object connectionLock = new Object();
	private Object mrLock = new Object();

	private EventManager eventBus = null;

	/**
	 * Slot in ServerGroup whose manager (working or not) and peer this replicator uses.
	 */
	private int index;

	/**
	 * Each dependency is fetched only while still null, so a second call updates index but keeps
	 * the stores already set.
	 */
	public void init(int index) {
		this.index = index;
		
		if (eventBus == null) {
			eventBus = ServerMain.getMessageBus();
		}
		
		if (sessionStore == null) {
			sessionStore = ServerMain.getSessionManager();
		}
		
		if (connectionStore == null) {
			connectionStore = ServerMain.getSessionRegistry();
		}

		if (userRegistry == null) {
			userRegistry = ServerMain.getUserRegistry();
		}
	}

	@Override
	public void start(String designation, String remoteHost, int remotePort) {
		// Registering before copying means changes raised while the snapshots are sent are
		// forwarded as events too.
		eventBus.register(this);
		// On the peer each copy starts with a snapshot message that recreates its cache, so the
		// item messages that follow have somewhere to go.
		copyAllSessions();
		copyAllConnections();
		copyMrConnections();
	}

	/**
	 * Discards pending peer state without applying it. Item messages are ignored until new
	 * snapshots arrive.
	 */
	public void clearCaches() {
		osdSessions = null;
		connectionsById = null;
		mrConnections = null;
	}

	public void addSession(SessionInfo session) {
		if (session.sessionType == null || !session.sessionType.equals("OSD")) {
			return;
		}

		User user = null;
		if (session.userid != null) {
			user = userRegistry.findUser(session.userid);
		}

		ManagedSession newSess = new ManagedSession(session, user);
		// When the session names Rx ids, it is stored only if the device list accepts the
		// association. A false result skips the store entirely.
		if(session.associatedRxIds != null && session.associatedRxIds.length > 0) {
			if(!ServerMain.getDeviceManager().associateSession(session.associatedRxIds, newSess)){
				return;
			}
		}
		// A non-null result means an existing session was swapped. It only selects the log line.
		if (sessionStore.replaceSession(newSess) != null) {
			log.debug("Session {} is replaced", newSess.getMaskedId());
		} else {
			log.debug("Session {} is added", newSess.getMaskedId());
		}
	}

	public void addConnection(StreamLaunch connection) {
		connectionStore.registerConnection(new Connection2(connection));
		log.debug("Connection {} is added", connection.getId());
	}

	public void addMrConnections(Map<String, Map<String, ConnectionKey>> connections) {
		// The whole map is handed over at once; the loop only logs each Rx id.
		connectionStore.replaceMappings(connections);
		for (String rxId: connections.keySet()) {
			log.debug("MRConnection {} is added", rxId);
		}
	}

	/**
	 * Writes each cache into the local stores, then nulls it, so a second call does nothing until
	 * new snapshots arrive. Sessions are added on top of the store, while connections and mappings
	 * first wipe the local store so entries the peer lacks do not survive.
	 */
	public void flushPending() {
		synchronized (osdLock) {
			if (osdSessions != null) {
				for (SessionInfo session : osdSessions.values()) {
					addSession(session);
				}
				osdSessions = null;
			}
		}

		synchronized (connectionLock) {
			if (connectionsById != null) {
				connectionStore.removeAllConnections();
				for (StreamLaunch conn: connectionsById.values()) {
					addConnection(conn);
				}
				connectionsById = null;
			}
		}

		synchronized (mrLock) {
			if (mrConnections != null) {
				connectionStore.clearMappings();
				addMrConnections(mrConnections);
				mrConnections = null;
			}
		}
	}

	/**
	 * The first session goes alone in a one-element array under 20489, and every other session
	 * follows singly under 1056. For three sessions that is one 20489 message with session 0, then
	 * two 1056 messages for sessions 1 and 2. With no sessions an empty array is still sent, so
	 * the peer's cache is reset to empty.
	 */
	private void copyAllSessions() {
		SessionInfo[] snapshot = sessionStore.getSessionInfos(true);

		SessionInfo[] snapshot1 = new SessionInfo[1];
		if(snapshot.length > 0){
			snapshot1[0] = snapshot[0];
		} else {
			snapshot1 = snapshot;
		}

		String snapshotString = BeanFactory.serialize(snapshot1);
		messenger().fireEvent(20489, snapshotString);

		for(int i = 1; i < snapshot.length; i++){
			snapshotString = BeanFactory.serialize(snapshot[i]);
			messenger().fireEvent(1056, snapshotString);
		}
	}

	/**
	 * Same pattern as copyAllSessions: connection 0 goes in an array under 20490, each later one
	 * singly under 1040, and an empty store still sends an empty array.
	 */
	private void copyAllConnections() {
		StreamLaunch[] snapshot = connectionStore.getConnectionSnapshots();

		StreamLaunch[] snapshot1 = new StreamLaunch[1];
		if(snapshot.length > 0){
			snapshot1[0] = snapshot[0];
		} else {
			snapshot1 = snapshot;
		}

		String snapshotString = BeanFactory.serialize(snapshot1);
		System.err.println("InMemoryReplicator  copyAllConnections: Start=0 snapshot1="+snapshotString+" total:"+snapshot.length);
		messenger().fireEvent(20490, snapshotString);

		for(int i = 1; i < snapshot.length; i++){
			snapshotString = BeanFactory.serialize(snapshot[i]);
			System.err.println("InMemoryReplicator  copyAllConnections: i="+i+" snapshot1="+snapshotString);
			messenger().fireEvent(1040, snapshotString);
		}
	}

	/**
	 * Each non-null mapping is sent as rxId, consId and the serialized key joined by
	 * ConnectionKey.SnapshotDelimiter. The counter i sends the first under 20533 and the rest
	 * under 1074. With no mappings nothing is sent, so the peer keeps its previous cache. An
	 * exception ends the walk and the remaining mappings are not sent.
	 */
	private void copyMrConnections() {
		Map<String, Map<String, ConnectionKey>> mapping = connectionStore.getMappings();
		int i = 0;

		try{
			for (String rxId: mapping.keySet()) {
				Map<String, ConnectionKey> connections = mapping.get(rxId);
				if (connections == null) continue;

				for (String consId: connections.keySet()) {
					ConnectionKey key = connections.get(consId);
                    if (key == null) continue;

					String conn = BeanFactory.serialize(key);
					String str = rxId + ConnectionKey.SnapshotDelimiter + consId + ConnectionKey.SnapshotDelimiter + conn;
					i++;
					if(i == 1)
						messenger().fireEvent(20533, str);
					else
						messenger().fireEvent(1074, str);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * The incoming session replaces any entry with its id. For example, a cached session on Rx ids
	 * [a, b] is dropped when one of its type arrives for [b, c].
	 */
	private void putSession(SessionInfo session) {
		// check all sessions
		for (Iterator<Map.Entry<String, SessionInfo>> it = osdSessions.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, SessionInfo> entry = it.next();
			SessionInfo s = entry.getValue();
			// drop sessions of the same type that share an associated Rx id
			if (s.sessionType.equals(session.sessionType)) {
				String[] rxIds1 = s.associatedRxIds;
				String[] rxIds2 = session.associatedRxIds;
				if(rxIds1 != null && rxIds2 != null && rxIds1.length > 0 && rxIds2.length > 0) {
					outer:
					for(String id1: rxIds1) {
						for(String id2: rxIds2) {
							if(id1 != null && StringUtils2.isEqual(id1, id2)) {
								it.remove();
								break outer;
							}
						}
					}
				}
			}
		}

		osdSessions.put(session.id, session);
	}

	@Override
	public void stop() {
		// A failure to unregister is printed and swallowed, so stop never throws.
		try {
			eventBus.unregister(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean handleMessage(Group peer, int event, Object param) {
		switch (event) {
		case 20489:
			synchronized (osdLock) {
				// A full snapshot replaces the cache outright, discarding anything collected
				// before it.
				SessionInfo[] snapshot = BeanFactory.deserialize(SessionInfo[].class, (String)param);
				osdSessions = new HashMap<String, SessionInfo>();
				for (SessionInfo session: snapshot) {
					osdSessions.put(session.id, session);
				}
			}
			break;
		case 1056:
		// 1056 and 1060 both add or replace a session through putSession.
		case 1060:
			synchronized (osdLock) {
				SessionInfo session = BeanFactory.deserialize(SessionInfo.class, (String)param);
				if (session != null && osdSessions != null) {
					putSession(session);
				}
			}
			break;
		case 1057:
		// 1057 to 1059 all remove the cached session with the same id.
		case 1058:
		case 1059:
			synchronized (osdLock) {
				SessionInfo session = BeanFactory.deserialize(SessionInfo.class, (String)param);
				if (session != null && osdSessions != null) {
					osdSessions.remove(session.id);
				}
			}
			break;
		case 20490:
			synchronized (connectionLock)
			{
				StreamLaunch[] snapshot = BeanFactory.deserialize(StreamLaunch[].class, (String)param);
				connectionsById = new HashMap<String, StreamLaunch>();
				for (StreamLaunch conn: snapshot) {
					connectionsById.put(conn.getId(), conn);
				}
			}
			break;
		case 20533:
			synchronized (mrLock)
			{
				try{
					String snapshotString = (String)param;
					// A string without the delimiter is ignored and the existing cache is kept.
					if(!snapshotString.contains(ConnectionKey.SnapshotDelimiter)){
						break;
					}

					mrConnections = new HashMap<String, Map<String, ConnectionKey>>();

					// The parts are rxId, consId and the serialized key, in the order
					// copyMrConnections and onEvent join them.
					String[] snapshot = snapshotString.split(ConnectionKey.SnapshotDelimiter);
					String rxId = snapshot[0];
					String consId = snapshot[1];
					String str = snapshot[2];
					ConnectionKey key = BeanFactory.deserialize(ConnectionKey.class, str);
					Map<String, ConnectionKey> connections = new HashMap<String,ConnectionKey>();
					connections.put(consId, key);
					mrConnections.put(rxId, connections);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			break;
		case 1039:
		case 1040:
			synchronized (connectionLock)
			{
				StreamLaunch item = BeanFactory.deserialize(StreamLaunch.class, (String)param);
				// Every cached connection to the same Rx is removed first, so at most one
				// connection per non-empty Rx id is kept.
				if (item != null && connectionsById != null) {
					removeConnectionsOfRx(item);
					connectionsById.put(item.getId(), item);
				}
			}
			break;
		case 1074:
			synchronized (mrLock)
			{
				try{
					String snapshotString = (String)param;
					if(!snapshotString.contains(ConnectionKey.SnapshotDelimiter)){
						break;
					}

					String[] snapshot = snapshotString.split(ConnectionKey.SnapshotDelimiter);
					String rxId = snapshot[0];
					String consId = snapshot[1];
					String str = snapshot[2];
					ConnectionKey key = BeanFactory.deserialize(ConnectionKey.class, str);
					Map<String, ConnectionKey> connections = new HashMap<String,ConnectionKey>();
					connections.put(consId, key);
					// The entry is removed and then added, so an update replaces that consId under
					// the Rx. Nothing is added when no snapshot has created the cache.
					removeMrConnection(rxId, connections);
					addMrConnection(rxId, connections);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			break;
		case 1044:
			synchronized (connectionLock)
			{
				StreamLaunch item = BeanFactory.deserialize(StreamLaunch.class, (String)param);
				if (item != null && connectionsById != null) {
					// 1044 removes the connections of the item's Rx and does not store the item.
					removeConnectionsOfRx(item);
				}
			}
			break;
		case 1075:
			synchronized (mrLock)
			{
				try{
					String snapshotString = (String)param;
					if(!snapshotString.contains(ConnectionKey.SnapshotDelimiter)){
						break;
					}

					String[] snapshot = snapshotString.split(ConnectionKey.SnapshotDelimiter);
					String rxId = snapshot[0];
					String consId = snapshot[1];
					String str = snapshot[2];
					ConnectionKey key = BeanFactory.deserialize(ConnectionKey.class, str);
					Map<String, ConnectionKey> connections = new HashMap<String,ConnectionKey>();
					connections.put(consId, key);

					// Removes the consId entry and drops the Rx once its map is empty.
					removeMrConnection(rxId, connections);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			break;
		case 4101:
		{
    		// A missing or non-numeric parameter leaves zero, and nothing below runs.
    		int changedSettings = 0;
    		if (param != null&& (param instanceof String)) {
    			try {
					changedSettings = Integer.parseInt((String)param);
				} catch (NumberFormatException e) {
				}
    		}
    		
    		if (changedSettings != 0) {
    			ServerMain.getGlobalSettings();
    		}
			
			// Both bits can apply together: "524290" is 0x80002, which schedules the restart 20000
			// ms later and also rebuilds the auto-restart schedule.
			if ((changedSettings & 2) != 0)
			{
    			log.debug("Listening ports have been changed by peer {}, reboot in 20s.", peer.getAddr().getHost());
				ServerMain.performRestart(null, 20000, true);
			}
			if ((changedSettings & 0x80000) != 0)
			{
    			ServerMain.getAutoRestartManager().restart();
			}
			break;
		}
		case 20485:
			break;
		default:
			return false;
		case 20528:
			// Replies with each cache that is non-empty, under 20530, 20531 and 20532 in turn.
			synchronized (osdLock) {
				if (osdSessions != null && osdSessions.size() > 0) {
					SessionInfo[] sessions = osdSessions.values().toArray(new SessionInfo[]{});
					String value = BeanFactory.serialize(sessions);
					messenger().fireEvent(20530, value);
				}
			}
			synchronized (connectionLock) {
				if (connectionsById != null && connectionsById.size() > 0) {
					StreamLaunch[] connections = connectionsById.values().toArray(new StreamLaunch[]{});
					String value = BeanFactory.serialize(connections);
					messenger().fireEvent(20531, value);
				}
			}
			synchronized (mrLock) {
				synchronized (connectionLock) {
					if (mrConnections != null && !mrConnections.isEmpty() && connectionsById != null) {
						StreamLaunch[] connections = connectionsById.values().toArray(new StreamLaunch[]{});
						String value = BeanFactory.serialize(connections);
						messenger().fireEvent(20532, value);
					}
				}
			}
		}

		return true;
	}

	/**
	 * Obtain aggregated mapping
	 */
	public ConnectionKey[] getMrConnections(){
		// A null cache is replaced with an empty map first, so after this call 1074 messages are
		// applied even without a 20533 snapshot. Null inner maps and keys are skipped when
		// flattening.
		synchronized (mrLock) {
			List<ConnectionKey> keys = new ArrayList<>();
			if (mrConnections == null) {
				mrConnections = new HashMap<String, Map<String, ConnectionKey>>();
			}

			try {
				for (String rxId: mrConnections.keySet()) {
					Map<String, ConnectionKey> connections = mrConnections.get(rxId);
					if (connections == null) continue;

					for (ConnectionKey conKey : connections.values()) {
						if(conKey == null) continue;

						keys.add(conKey);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return keys.toArray(new ConnectionKey[keys.size()]);
		}
	}

	public Connection2[] getConnections()
	{
		synchronized (connectionLock)
		{
			// Before any 20490 snapshot this returns an empty array. Launches for which
			// resolveEndpoints returns null are left out.
			if (connectionsById == null)
			{
				return new Connection2[0];
			}

			ArrayList<Connection2> connections = new ArrayList<Connection2>();
			for (StreamLaunch connection: connectionsById.values()) {
				Connection2 c = connectionStore.resolveEndpoints(new Connection2(connection));
				if (c != null) {
					connections.add(c);
				}
			}

			return connections.toArray(new Connection2[connections.size()]);
		}
	}

	/**
	 * Merges into the Rx's existing map, overwriting equal consIds, or stores the given map itself
	 * when the Rx is new. synchronized is reentrant, so calls from handleMessage under mrLock do
	 * not block.
	 */
	private void addMrConnection(String rxId, Map<String, ConnectionKey> connections){
		synchronized(mrLock){
			if (mrConnections == null) return;
			if (StringUtils2.isEmpty(rxId)) return;

			if(mrConnections.containsKey(rxId)){
				Map<String, ConnectionKey> temp = mrConnections.get(rxId);
				temp.putAll(connections);
				mrConnections.put(rxId, temp);
			}
			else{
				mrConnections.put(rxId, connections);
			}
		}
	}

	/**
	 * consIds and Rx ids that are not present are ignored. An Rx whose map becomes empty is
	 * removed.
	 */
	private void removeMrConnection(String rxId, Map<String, ConnectionKey> connections){
		synchronized (mrLock){
			if (mrConnections == null) return;
			if (StringUtils2.isEmpty(rxId)) return;

			if(mrConnections.containsKey(rxId)){
				Map<String, ConnectionKey> temp = mrConnections.get(rxId);
				for (String consId: connections.keySet()){
					if (temp.containsKey(consId)){
						temp.remove(consId);
					}
				}

				if(temp.size() > 0)
					mrConnections.put(rxId, temp);
				else
					mrConnections.remove(rxId);
			}
		}
	}

	private void removeConnectionsOfRx(StreamLaunch connection)
	{
		synchronized (connectionLock)
		{
			if (connectionsById == null)
			{
				return;
			}
			String destId = connection.getRxId();
			if (StringUtils2.isEmpty(destId))
			{
				return;
			}
			// Ids are collected first and removed afterwards, since removing from a HashMap while
			// iterating its values would throw ConcurrentModificationException.
			ArrayList<String> toBeRemoved = new ArrayList<String>();
			for (StreamLaunch conn: connectionsById.values())
			{
				if (destId.equals(conn.getRxId()))
				{
					toBeRemoved.add(conn.getId());
				}
			}
			for (String id: toBeRemoved)
			{
				connectionsById.remove(id);
			}
		}
	}
	
	/**
	 * Returns copies, not the cached objects: each id is masked with ManagedSession.maskId and
	 * sourceAddr gets a "*" prefix. The cache keeps the real ids that putSession and removal rely
	 * on.
	 */
	public SessionInfo[] getSessions()
	{		
		synchronized (osdLock)
		{
			if (osdSessions == null)
			{
				return new SessionInfo[0];
			}
			
			SessionInfo[] result = new SessionInfo[osdSessions.values().size()];
			int i = 0;
			for (SessionInfo s: osdSessions.values())
			{
				SessionInfo s1 = new SessionInfo(s);
	        	s1.id = ManagedSession.maskId(s1.id);
	        	s1.sourceAddr = "*" + s1.sourceAddr;
				result[i++] = s1;
			}
			return result;
		}
	}

	/**
	 * Forwards the connection under the event's own type code, so the peer's handleMessage
	 * switches on the same code.
	 */
	@Subscribe
	public void onEvent(ConnectionEvent event) {
		Connection2 conn = event.getConnection();
		if (conn == null) return;

		StreamLaunch launch = new StreamLaunch(conn);
		log.debug("EventType={} ConnId={} Username={}", event.getEventType(), launch.getId(), launch.getUsername());

		String param = BeanFactory.serialize(launch);
		messenger().fireEvent(event.getEventType(), param);
	}

	@Subscribe
	public void onEvent(MultiConnectionEvent event) {
		try{
			// Type 1073 is never forwarded. Each other event sends one message per non-null entry
			// in the rxId, consId, key form that handleMessage splits.
			if (event.getEventType() == 1073) return;

			Map<String, Object> maps = event.toMap();
			Map<String, ConnectionKey> connections = (Map<String, ConnectionKey>)maps.get("connection4MR");
			if(connections == null || connections.size() == 0) return;

			RxDevice rx = (RxDevice)event.getEntity();
			String rxId = rx.getId();
			ConnectionKey key1 = connections.get(connections.keySet().iterator().next());
			log.debug("EventType={} ConnId={} Username={}", event.getEventType(), rx.getId(), key1 != null ? key1.getObjName() : null);

			for (String consId: connections.keySet()) {
				ConnectionKey key = connections.get(consId);
				if (key == null)
					continue;
				String conn = BeanFactory.serialize(key);
				String str = rxId + ConnectionKey.SnapshotDelimiter + consId + ConnectionKey.SnapshotDelimiter + conn;
				messenger().fireEvent(event.getEventType(), str);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * The session is sent under the event's own type code, as a SessionInfo built with the flag
	 * true.
	 */
	@Subscribe
	public void onEvent(SessionEvent event) {
		ManagedSession sess = event.getSession();
		if (sess == null) return;
		// forward session events only while this manager is active
		if(!ServerGroup.getInstance().getManager(index).isWorking()) return;

		log.debug("EventType={} SessionId={} Username={}", event.getEventType(), sess.getId(), sess.getUsername());
		SessionInfo current = new SessionInfo(sess, true);
		String param = BeanFactory.serialize(current);
		messenger().fireEvent(event.getEventType(), param);
	}

	@Subscribe
	public void onEvent(GlobalStateEvent event) {
		int changedSettings = event.getChanged();
		// Only the two bits the 4101 case acts on cause a send. The whole mask goes as a decimal
		// string.
		if((changedSettings & 2) != 0 || (changedSettings & 0x80000) != 0){
			String param = Integer.toString(changedSettings);
			messenger().fireEvent(event.getEventType(), param);
		}
	}

	/**
	 * The peer is looked up on every call, so a peer the manager replaced is used without calling
	 * init again.
	 */
	private Group messenger() {
		return ServerGroup.getInstance().getManager(index).getPeerServer();
	}

}
