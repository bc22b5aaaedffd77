/*
 * Keeps the server's live connection tables: RX-to-target connections keyed by RX id, per-TX
 * records of which RXs are attached, and per-RX multi-source mappings to VM or linked-TX sources.
 * Requests to add, merge, trim or drop connections update these maps and then enqueue numbered
 * events on the shared bus. Control records go out through the device manager or straight to an
 * RX. Device-removal events from the bus clear the matching entries. init must run first, since it
 * fetches the device manager, VM registry and bus from ServerMain and registers the @Subscribe
 * handlers.
 */
package com.obterel.KX.manager.session;

import app.event.ConnectionEvent;
import app.event.DeviceDetailEvent;
import app.event.EventManager;
import app.event.MultiConnectionEvent;
import app.event.ReceiverEvent;
import app.vm.DeviceConfig;
import app.vm.VmManager;
import com.obterel.KX.manager.devices.AccessMode;
import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.devices.DeviceTarget;
import com.obterel.KX.manager.devices.RxControl;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.devices.TxMappedDevice;
import com.obterel.KX.manager.devices.TxRef;
import com.obterel.KX.manager.main.ConnectionStats;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.google.common.eventbus.Subscribe;
import app.user.User;
import encoding.StringUtils2;
import client.ClientProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class ConnectionManager {
    
    /** Object that logs events within this class. */
    private static final Logger logger = Log.getLogger(ConnectionManager.class);
    
    /**
     * Static counter shared by every instance; each buildConnectionId call consumes one value.
     */
    private static int idCounter = 1;
    
    private DeviceManager deviceManager;
    private VmManager vmcnRegistry;
    private EventManager eventBus;

    /** Connections keyed by RX id. */
    private final ConcurrentHashMap<String, Connection2> connections = new ConcurrentHashMap<String, Connection2>();

    /**
     * The connected RXs and export streams of each TX, keyed by TX id.
     */
    private final ConcurrentHashMap<String, ConnectedSourcesByTX> txConnections = new ConcurrentHashMap<String, ConnectedSourcesByTX>();
    /**
     * RX id mapped to a map of source id to ConnectionKey; switchMrTargets and replaceMappings
     * swap an RX's whole inner map, and the getters hand out copies built from ConnectionKey
     * objects.
     */
    private final ConcurrentHashMap<String, Map<String, ConnectionKey>> mappings = new ConcurrentHashMap<String, Map<String, ConnectionKey>>();

    /** Gets all the connections.
    * 
    * @return A snapshot array of the connections.
    */
    public Connection2[] getConnections()
    {
        return connections.values().toArray(new Connection2[0]);
    }
    
    /** Gets all the TX connections.
     * 
     * @return A snapshot array of the TX connections.
     */
    public ConnectedSourcesByTX[] getTxConnections() {
    	return txConnections.values().toArray(new ConnectedSourcesByTX[0]);
    }
    
    public void init() {
    	// These lookups must happen before any other call, as every other method uses these fields
    	// without a null check.
    	deviceManager = ServerMain.getDeviceManager();
    	vmcnRegistry = ServerMain.getVmManager();
    	eventBus = ServerMain.getMessageBus();
    	
        // receive the events posted to the bus
    	eventBus.register(this);
    }

    public static synchronized String buildConnectionId(StreamLaunch sl) {
    	// The id is the RX id followed by the counter padded to eight digits, so RX "R1" with the
    	// counter at 7 gives "R100000007" and leaves the counter at 8.
    	return sl.getRxId() + String.format("%08d", idCounter++);
    }
    
    /**
     * Add a new connection to the connections table. 
     * @param sessionId
     * @param rxId
     * @param targetId
     * @param streams byte representing the streams as requested
     * @param mode byte representing the connection mode as requested
     */
    public synchronized void addConnection(String sessionId, String rxId, String targetId, byte streams, byte mode) {
    	byte localStreams = streams;
    	byte localMode = mode;
    	
		String connectionId = rxId;
		
    	// The table is keyed by RX id alone, so any stored connection of this RX is found whatever
    	// its target.
    	Connection2 existing = getConnection(connectionId);
    	if(existing != null) {
    		// The streams are merged on a copy of the stored connection, so the replacement built
    		// below carries the combined streams and mode while the stored one stays unchanged and
    		// registerConnection still sees the added streams as new.
    		StreamLaunch merged = new StreamLaunch(existing);
    		merged.addStreams(localStreams, localMode);
    		localStreams = merged.getStreams();
    		localMode = merged.getMode();
    	}
    	
		// Null when the target id is unknown, in which case nothing is stored and no control is
		// sent.
		Connection2 connection = createConnection(sessionId, rxId, targetId, localStreams, localMode);
		if(connection != null) {
	    	registerConnection(connection);
	    	
            RxDevice rx = connection.getRx();
            if(rx != null)
            {
		    	// The control record with command 5 carries the final mode and streams and names
		    	// the session as requester; it is sent only when resolveEndpoints found an RX.
		    	RxControl modeRecord = new RxControl();
		    	modeRecord.setMode(connection.getMode());
		    	modeRecord.setStreams(connection.getStreams());
		    	modeRecord.setRequester(sessionId);
		    	modeRecord.setCommand(5);        	
		    	modeRecord.setCode( "11112222" );
		    	rx.sendControl(modeRecord, 
		    					connection.getTarget()); 
            }
		}
    }
    
    public void replaceMappings(Map<String, Map<String, ConnectionKey>> mappings) {
    	try{
	    	for(String key : mappings.keySet()) {
	    		// Each RX's inner map is rebuilt as a new HashMap of ConnectionKey objects made by
	    		// the copy constructor, so the stored inner map is never the caller's map object.
	    		Map<String, ConnectionKey> cache = new HashMap<String, ConnectionKey>();
	    		Map<String, ConnectionKey> mr2 = mappings.get(key);
	    		if(mr2!=null){
	    			for(String mrKey : mr2.keySet()) {
	    				ConnectionKey conKeyInKVM = mr2.get(mrKey);
	    				ConnectionKey conKeyforCache = new ConnectionKey(conKeyInKVM);
	    				cache.put(mrKey, conKeyforCache);	
	    			} 
	    		}
	    		
	    		if(this.mappings.containsKey(key)){
	    			this.mappings.remove(key);
	    		}
				this.mappings.put(key, cache);
				
				// The receiver may be null if the id is unknown; the event is still enqueued with
				// it.
				RxDevice rx = deviceManager.findReceiver(key);
				eventBus.enqueue(new MultiConnectionEvent(1074, rx, (HashMap<String, ConnectionKey>)cache));
	    	}
    	}
    	catch(Exception e){
    		// An exception ends the loop, so keys after the failing one are left as they were.
    		e.printStackTrace();
    	}
    }
    
    public void registerConnection(Connection2 connection) {
    	// The connection is stored whether or not both ends resolved, since the return value of
    	// resolveEndpoints is not checked.
    	resolveEndpoints(connection);
    	// The connection this one replaced for the same RX, or null.
    	Connection2 oldConnection = addConnection(connection);

    	if(oldConnection != null) {
    		byte oldStreams=oldConnection.getStreams();
    		byte newStreams=connection.getStreams();
    		 // When RX and target match and every new stream bit is already set in the old
    		 // streams, no events are queued, though the new object has still replaced the old one
    		 // in the table. Example: old 0x06, new 0x02 gives 0x06|0x02 = 0x06, so it returns;
    		 // new 0x08 gives 0x0E, so events follow.
    		 if( connection.getRxId().equals(oldConnection.getRxId())
    	     && connection.getTargetId().equals(oldConnection.getTargetId())&& ( (oldStreams | newStreams) == oldStreams)){
    		 // same RX and target, no new streams
    		return;
    		}
    	}
    	
    	// The replaced connection's 1044 event is queued before the new connection's 1040 event,
    	// so listeners see them in that order.
    	if(oldConnection != null) {
    		eventBus.enqueue(new ConnectionEvent(1044, oldConnection));
    	}
    	eventBus.enqueue(new ConnectionEvent(1040, connection));
    }
    
    /**
	 * @param sessionId
	 * @param rxId
	 * @param targetId
	 * @param streams streams as a byte
	 * @param mode mode as a byte
	 */
	private Connection2 createConnection(String sessionId, String rxId, String targetId, byte streams, byte mode) {
		
		// Only the target is checked here; the RX is looked up later by resolveEndpoints.
		DeviceTarget baseTarget = deviceManager.getTarget(targetId);
        if(baseTarget==null){
        	logger.debug("Target {} is not found when adding a connection",targetId);
        	return null;
        }
		// The session is null when sessionId is empty.
		return new Connection2(getUserSession(sessionId), rxId, targetId, streams, mode);
	}

	public Connection2 resolveEndpoints(Connection2 connection) {
		
		RxDevice rx = deviceManager.findReceiver(connection.getRxId());
		DeviceTarget tgt = deviceManager.getTarget(connection.getTargetId());
        
		if (rx == null) {
			// the id may belong to a TX
			TransmitterDevice tx = deviceManager.getTransmitter(connection.getRxId());
			if(tx != null) {
				rx = tx.getBiTReceiver();
			} else {
				System.err.println(" ConnectionManager: cannot find RX, id = " + connection.getRxId());
			}
		}
		// Only resolved ends are written, so an unresolved end keeps whatever the connection
		// already held.
		if (rx != null) {
			connection.setRx(rx);
		}
		if (tgt != null) {
			connection.setTarget(tgt);
		}
		// Returns the same object when both ends resolved, otherwise null; the connection is
		// modified in either case.
		if (rx != null && tgt != null) {
			return connection;
		} else {
			return null;
		}
	}
	
	private ManagedSession getUserSession(String sessionId) {
    	ManagedSession userSession = null;
    	// An empty id means no session; sessionId must not be null because isEmpty is called on
    	// it.
    	if (!sessionId.isEmpty()) {
			userSession = (ManagedSession) ServerMain.getSessionManager().getSession(sessionId);
    	}
    	return userSession;
    }    

	/**
	 * @param sessionId
	 * @param rxId
	 * @param targetId
	 * @param streams byte representing the streams as requested
	 * @param mode byte representing the connection mode as requested
	 */
	public void addOrUpdateConnection(String sessionId, String rxId, String targetId, byte streams, byte mode) {
		
		// Unlike addConnection, no control record is sent here; the connection is only stored or
		// merged and an event queued.
		Connection2 connection = createConnection(sessionId, rxId, targetId, streams, mode);
		if(connection == null) { 
			return;
		}

		resolveEndpoints(connection);
    	Connection2 oldConnection = mergeConnection(connection);
    	// 1040 is used when the RX had no connection before and 1039 otherwise; the event carries
    	// the newly built object even when its streams were merged into the stored one.
    	eventBus.enqueue(new ConnectionEvent(oldConnection==null ? 1040:1039, connection));
    	
	}
	
	private synchronized Connection2 addConnection(Connection2 connection) {
    	String connectionId = connection.getRxId();

     	Connection2 old = connections.get(connectionId);
    	// The new connection is always put; the caller decides from the returned old value whether
    	// events are needed.
    	connections.put(connection.getRxId(), connection);
    	try{
    		// Logging dereferences the RX and target, which may be unset after resolveEndpoints,
    		// so any exception from it is swallowed.
    		System.err.println("ConnectionManager:  "+"_addConnection! RX: "+connection.getRx().getIpStr()+" Target: "+connection.getTarget().getName()+" streams:0x"+Integer.toHexString(connection.getStreams())+" mode:0x"+ Integer.toHexString(connection.getMode())  );
    	}catch(Exception e){
    		
    	}
    	
    	return old;
    }
	
	/**
	 * Adds the streams to the existing connection of the same RX and target,
	 * or stores the new connection.
	 * @param newConnection
	 * @return the connection stored before, or null
	 */
	private synchronized Connection2 mergeConnection(Connection2 newConnection) {
		
		String connectionId = newConnection.getRxId();

     	Connection2 existingConnection = connections.get(connectionId);
    	// Targets are compared by reference, so two target objects with the same id count as
    	// different and cause a replacement.
    	if(existingConnection == null || newConnection.getTarget() != existingConnection.getTarget()) {
    		connections.put(newConnection.getRxId(), newConnection);
    		return existingConnection;
    	} else {
    		// The stored connection stays in the table and is returned, so the caller sees a
    		// non-null old value.
    		existingConnection.addStreams(newConnection.getStreams(), newConnection.getMode());
    	}
    
    	
    	return existingConnection;
	}
	
	 /**
     * Remove a Connection from the connections collection.
     * 
     * @param rxId the concerned KCN rx.
     * 
     * @return the removed connection, or null
     */
    private synchronized Connection2 removeConnection(String rxId){
    	
    	// Null when the RX had no connection; the log line is written either way.
    	Connection2 oldConnection = connections.remove(rxId);
    	System.err.println( "ConnectionManager:  "+"_removeConnection! RX: "+rxId);    	 
    	return oldConnection;
    	
    }
    
    /**
     * Remove old connections including the given target.
     * 
     * @param targetId the concerned target.
     */
    private synchronized void removeConnectionsForTarget(String targetId){
    	
    	// Ids are collected first and dropped afterwards, so each removal goes through
    	// dropConnection and queues its own 1044 event.
    	ArrayList<String> rxToBeRemoved = new ArrayList<String>();
    	for(Connection2 c : connections.values()) {
			String ctId = c.getTargetId();
    		// A connection whose own target id equals the given id is removed without looking at
    		// its target object.
    		if(ctId != null && ctId.equals(targetId)) {
				rxToBeRemoved.add(c.getRxId());
				continue;
			}
			DeviceTarget tgt = c.getTarget();
			// Otherwise an unbound target is cast to TxMappedDevice and asked whether it maps to
			// the id, so every unbound target stored on a connection must be of that type.
			if(tgt != null && !tgt.isBound() && Arrays.asList(((TxMappedDevice)tgt).getAssociatedTxIds()).contains(targetId)) {
				rxToBeRemoved.add(c.getRxId());
			}
    	}
    	
    	if(rxToBeRemoved.size() > 0) {
        	for(String rId : rxToBeRemoved) {
	    		dropConnection(rId);
	    	}
    	}
    	
    }

    /**
     * get a connection from the collection
     * 
     * @param connectionId the connection assumed to exist
     * 
     * @return the connection, or null
     */
    public Connection2 getConnection(String connectionId){
    	
    	return  connections.get(connectionId);
    }
    
    public Connection2[] getAllConnections() {
    	// Returns the same kind of full snapshot as getConnections.
    	return getConnectionsFor(null);
    }
    
    public boolean containsId(String id) {
    	// Both lists come from the server group: connection ids are compared case-insensitively
    	// first, then the RX ids of the multi-source keys.
    	Connection2[] cns = ServerMain.getServerGroup().getSessionSnapshot( null);
    	ConnectionKey[] cks = ServerMain.getServerGroup().getSessionsByHost( null);
    	
    	if(cns != null) {
        	for(Connection2 cn : cns) {
            	if(id.equalsIgnoreCase(cn.getId())){
            		return true;
            	}
        	}
    	} 
    	if(cks != null) {
        	for(ConnectionKey ck : cks) {
            	if(id.equalsIgnoreCase(ck.getRxId())){
            		return true;
            	}
        	}
    	}
    	return false;
    }

    public synchronized Connection2[] getConnectionsFor(String targetId){

    	return connections.values().toArray(new Connection2[0]);
    	
          
    }
    
    public synchronized Map<String, Map<String, ConnectionKey>> getMappings(){
    	
    	// Builds a two-level copy: a new outer map and a new inner map per RX, each ConnectionKey
    	// made by the copy constructor.
    	Map<String, Map<String, ConnectionKey>> cpMappings = new HashMap<String, Map<String, ConnectionKey>>();
    	try{
			for(String key : mappings.keySet()) {
				Map<String, ConnectionKey> mr2 = mappings.get(key);
				Map<String, ConnectionKey> cpMr2 = new HashMap<String, ConnectionKey>();
				for(String mrKey : mr2.keySet()) {
					ConnectionKey conKeyInKVM = mr2.get(mrKey);
					ConnectionKey conKeyforCache=new ConnectionKey(conKeyInKVM);
					cpMr2.put(mrKey, conKeyforCache);
				} 
				cpMappings.put(key, cpMr2);
			}
    	}
    	catch(Exception e)
    	{
    		// An exception leaves the copy holding only the RXs processed so far.
    		e.printStackTrace();
    	}
    	return cpMappings; 
    }
    
     
     /**
      * get a copy of the connections snapshots
      * 
      * @return array of snapshots of the connections
      */
     public synchronized StreamLaunch[] getConnectionSnapshots()
     {
    
         // One StreamLaunch per stored connection, in the map's iteration order, built while
         // holding this object's lock.
         StreamLaunch[] ret = new StreamLaunch[connections.size()];
         int i = 0;
         
         for(Connection2 c : connections.values())
         {
             ret[i++] = new StreamLaunch(c);
         }
         
         return ret;
     }
     
     
     
    /**
     * Remove streams from the connection of the given RX.
     *
     * @param sessionId
     * @param rxId
     * @param streams a byte corresponding to the streams to remove
     */
    public void updateStreams(String sessionId, String rxId, byte streams) {
    	String con_ID = rxId;
    	// The RX id is passed as the first argument, which applyStreamMode uses as the table key.
    	applyStreamMode(con_ID, null, streams);
    }
    
    /** Remove streams from a connection, dropping it when no streams remain.
     * @param sessionId the RX id of the connection
     * @param rxId
     * @param streams byte representing the streams to remove
     */
    public synchronized void applyStreamMode(String sessionId, String rxId, byte streams) {
    	// The first argument is the connections key, that is the RX id.
    	Connection2 connection = getConnection(sessionId);
    	if(connection != null) {
    		connection.removeStreams(streams);
    		// Only bits 0x02 to 0x10 (mask 0x1E) count as remaining streams. Example: streams 0x06
    		// minus 0x04 leaves 0x02, which survives the mask, so a 1039 event is queued; removing
    		// 0x02 next leaves 0, so the connection is dropped. A connection left with only bit
    		// 0x01 is dropped too.
    		if((byte)( 0x1e & connection.getStreams() ) == 0) {
    			dropConnection( sessionId); 
    		} else {
    			eventBus.enqueue(new ConnectionEvent(1039, connection));
    		}
    	}
    }
   
    /**
     * Delete a connection from the table based on its RX id.
     * @param sessionId
     */
    public void dropConnection(String sessionId) {
    	// Nothing is queued when the RX had no connection, so repeated drops queue nothing more.
    	Connection2 oldConnection = removeConnection(sessionId);
    	if(oldConnection!=null) {
    		eventBus.enqueue(new ConnectionEvent(1044, oldConnection));
    	}
    	
    }
    
    @Subscribe
    public void onEvent(ReceiverEvent receiverEvent) {
    	int type = receiverEvent.getEventType();
    	switch(type) {
    		// These three event types drop both the connection and the multi-source mapping held
    		// under the device id; all other types are ignored.
    		case 270:
    		case 271:
    		case 262:
    			DeviceBase2 device = (DeviceBase2) receiverEvent.getEntity();
    			if(device != null) {
    				String id = device.getId();
    				dropConnection(id);
					removeMapping(id);
    			}
    			break;
    		default:
    			return;
    	}
    }
    /**
     * Remove all connections.
     */
    public void removeAllConnections() {
    	// A 1044 event is queued for each connection before the table is cleared in one step.
    	for(Connection2 oldConnection : connections.values()) {
			eventBus.enqueue(new ConnectionEvent(1044, oldConnection));
    	}
        connections.clear();
        System.err.println("ConnectionManager:  "+"removeAll!  ");
    }

	public void clearMappings() {
		for(String key : mappings.keySet()) {
			// RXs that can no longer be found get no 1075 event, but their mappings are still
			// cleared below.
			RxDevice rx = deviceManager.findReceiver(key);
			if(rx == null) {
				continue;
			}
			Map<String, ConnectionKey> cache = mappings.get(key);
			// The inner map is copied into a HashMap because the event takes that type.
			HashMap<String, ConnectionKey> mrMapping = new HashMap<String, ConnectionKey>();
			mrMapping.putAll(cache);
			eventBus.enqueue(new MultiConnectionEvent(1075, rx, mrMapping));
		}
		mappings.clear();
	}

	@Subscribe
	public void onEvent(DeviceDetailEvent detailEvent) {
		int type = detailEvent.getEventType();
		switch(type) {
			case 270:
			case 271:
			case 262:
				// For these types the entity is cast to a TX; connections to it are removed first,
				// then its per-TX record.
				TransmitterDevice tx = (TransmitterDevice) detailEvent.getEntity();
				if(tx != null) {
		    		removeConnectionsForTarget(tx.getId());
		    		removeTxConnection(tx);
				}
				break;
			default:
				return;
		}
	}
	
    private synchronized ConnectedSourcesByTX removeTxConnection(TransmitterDevice tx) {
    	// Returns the removed record or null; the TX's connected sources are cleared in both
    	// cases.
    	ConnectedSourcesByTX oldCsbt = txConnections.remove(tx.getId());
    	System.err.println(  "ConnectionManager:  "+"removeTxConnection! TX: "+tx.getId()+" "+tx.getName());    	   
    	tx.setConnectedSources(null);
    	return oldCsbt;
    }

    private synchronized void addTxConnection(TransmitterDevice tx, ConnectedSourcesByTX csbt) {
    	// The record is stored before the debug output and attached to the TX last.
    	txConnections.put(tx.getId(), csbt);
    	// Just debug msg
    	{
    		System.err.println("ConnectionManager ==== addTxConnection:  Tx:"+tx.getId()+" "+tx.getName());
    		
    		RxDevice[] rxs = csbt.getConnectedRxs();
    		for(int i=0; i<rxs.length; i++) {
    			try{
	    			// Any exception while printing one RX's status is ignored, so logging never
	    			// stops the update.
	    			int connStatus = csbt.getConnectedSources()[i].getMode().toShortForm();
	    			System.err.println("                                             ===> "+rxs[i].getIpStr()+" connectStatus=0x"+ Integer.toHexString(connStatus));
    			}catch(Exception e){}
    		}
    	}
    	
    	tx.setConnectedSources(csbt);
    }
    
    public ConnectedSourcesByTX getTxConnection(String txId){
    	
    	// Null when the TX has no record.
    	return  txConnections.get(txId);
    }
	/**
	 * @param tx
	 * @param modes
	 */
	public void updateTxConnection(TransmitterDevice tx, RxModeRecord[] modes) {
		boolean dirty = false;
		String txId = tx.getId();
		ConnectedSource[] connectedSources = new ConnectedSource[modes.length];
		int i = 0;
		// Entries whose decoded RX id matches no known receiver are skipped, and the kept ones are
		// packed at the front. Example: three records with the second unknown fill slots 0 and 1,
		// so i ends at 2 and the array is trimmed to length 2.
		for(int index = 0; index<modes.length; index++) {
			String rxId = StringUtils2.decode(modes[index].rxId);
			RxDevice rx = deviceManager.findReceiver(rxId);
			if (rx != null) {
				connectedSources[i++] = new ConnectedSource(rxId, rx, modes[index].mode);
			}
		}
		ConnectedSource[] result;
		if(i < connectedSources.length) {
			result = Arrays.copyOf(connectedSources, i);
		} else {
			result = connectedSources;
		}

		ConnectedSourcesByTX oldCsbt = txConnections.get(txId);
    	if(oldCsbt != null) {
    		// merge reports whether the stored record changed, which decides the refresh at the
    		// end.
    		dirty = oldCsbt.merge(result);
			// Once the merged record no longer shows a connection, it is removed from the table;
			// when it carried a timer, the timer is cancelled and the TX refreshed at once, ending
			// the method.
			if(!oldCsbt.getCombinedConnStatus().isConnected()) {
				Timer timer = removeTxConnection(tx).getTimer();
				if(timer != null) {
					timer.cancel();
    	    		refreshTx(tx);
    	    		return;
				}
			}
    	} else {
    		// A new record is stored only when it shows a connection, so a TX without connected
    		// RXs has no entry.
    		oldCsbt = new ConnectedSourcesByTX(tx, result);
    		if(oldCsbt.getCombinedConnStatus().isConnected()) {
	    		addTxConnection(tx, oldCsbt);
	    		dirty = true;
    		}
    	}
    	
    	if(dirty) {
    		refreshTx(tx);
    	}
	}

	/**
	 * @param tx
	 * @param sm
	 */
	public void updateStatusMode(TransmitterDevice tx, short sm) {
		// Models without status mode support are left untouched.
		if(!tx.getDeviceModel().supportsStatusMode()) {
			return;
		}
		
		boolean dirty = false;

		// With no cache entry for the TX nothing happens; otherwise the TX is refreshed only when
		// the stored status mode actually changes.
		ClientProxy newCc = ServerMain.getClientProxyRegistry().getProxyById(tx.getId());
		if(newCc != null) {
			if(sm != newCc.getStatusMode()) {
				newCc.setStatusMode(sm);
				dirty = true;
			}
			if(dirty) {
	    		refreshTx(tx);
			}
		} 
	}
	
	/**
	 * @param tx
	 */
	public void refreshTx(TransmitterDevice tx) {
		// The refresh is passed on as a 1055 transmitter event through the device manager.
		deviceManager.onTransmitterEvent(tx, 1055);
	}
	
	/**
	 * @param mt
	 */
	public void refreshTarget(DeviceTarget mt) {
		for(Connection2 cn : connections.values()) {
			DeviceTarget tgt = cn.getTarget();
			// Targets are matched by reference; each connection on this target gets a 1039 event.
			if(mt == tgt) {
				eventBus.enqueue(new ConnectionEvent(1039, cn));
			}
		}
	}
	
	/** After a change of the connection settings every connection and connected TX is announced again. */
	public void refresh() {
		for(Connection2 cn : connections.values()) {
			eventBus.enqueueUnlogged(new ConnectionEvent(1039, cn));
		}
		for(ConnectedSourcesByTX csbt : txConnections.values()) {
			refreshTx(csbt.getTx());
		}
	}

	/** After a change of the CN direct-connect mode every RX with multi-source mappings is announced again. */
	public void updateCnDirectConnectMode() {
		for(String rxId : mappings.keySet()) {
			RxDevice rx = deviceManager.findReceiver(rxId);
			if(rx != null) {
				eventBus.enqueueUnlogged(new ReceiverEvent(1073, rx));
			}
		}
	}

	/**
	 * @param selfName
	 * @param sourceId
	 */
	public ResultCode killConnection(String selfName, String sourceId) {

		for(Connection2 cn : connections.values()) {
			// Matches the connection's own id, not its RX id, and only the first match is acted
			// on.
			if(cn.getId().equals(sourceId)) {
				// Command 3 with streams value 62 is sent using the connection's current mode.
				RxControl modeRecord = new RxControl();
            	modeRecord.setMode(new AccessMode(cn.getMode()));
            	modeRecord.setCommand(3);        	
            	modeRecord.setRequester(selfName);
            	modeRecord.setStreams((byte) 62);
            	try{
            		// Failures of the preset pollings started for the RX never block the removal.
            		ServerMain.getPollingManager().triggerByRxid(cn.getRxId());
            	}catch(Exception e){}
            	
            	ResultCode result = deviceManager.operateDevice(modeRecord, cn.getRxId(), cn.getTargetId());

            	// When the device operation fails, the connection is dropped locally and SUCCESS
            	// is returned instead, so callers see the connection gone either way.
            	if(result != ResultCode.SUCCESS){
            		System.err.printf("[killConnection] ==> remove RX connection for %s", cn.getRxId());
            		dropConnection(cn.getRxId());
            		result = ResultCode.SUCCESS; 
            	}
            	return result;
			}
		}
		// Returned when no connection has the id.
		return ResultCode.NOTHING_TO_DO;
	}
	
	/**
	 * True only when at least one TX behind the target has a record whose RX list holds just this
	 * RX and no such TX lists another RX; RXs are compared by reference. Example: two TX refs, one
	 * with record [rx] and one without a record, gives true; if either lists a second RX, false.
	 * Null refs, TXs without a record and empty RX lists are skipped, and no refs at all gives
	 * false.
	 */
	public boolean isSoleRxOnTargets(RxDevice rx, DeviceTarget target) {
    	TxRef[] refs = target.getTargets();
    	if(refs == null || refs.length == 0) {
    		return false;
    	}
    	
    	boolean dirty = false;
    	for(int i=0; i<refs.length; i++) {
    		TxRef ref = refs[i];
    		if(ref == null || ref.tx == null) {
    			continue;
    		}
    		ConnectedSourcesByTX impactedTx = getTxConnection(ref.tx.getId());
    		if(impactedTx == null) {
    			continue;
    		}
    		
    		RxDevice[] rxs = impactedTx.getConnectedRxs();
    		if(rxs != null) {
				if(rxs.length > 1) {
					// Other rx  on the same tx
					return false;
				} else if (rxs.length == 1) {
					if(rxs[0] != rx) {
						// Other rx  on the same tx
						return false;
					}
					if(!dirty) {
						dirty = true;
					}
				}
    		}
    	}
    	
    	return dirty;
	}
	
	public ConnectionStats getStatistics() {
		ConnectionStats stats = new ConnectionStats();
		
		// Only the total count is filled in.
		stats.total = connections.size();
		
		return stats;
	}
	
	/**
	 * @param sessionId
	 * @return the connections of the session's RXs that the session may access
	 */
	public Connection2[] getActiveConnections(String sessionId) {
		Connection2[] connections = null;
		Connection2[] cns = getConnectionsFor(sessionId);
		// Connections whose RX is not among the session's clients are skipped below.
		RxDevice[] rxs  = deviceManager.findClientsSafe(sessionId);
		ArrayList<RxDevice> rxlst = new ArrayList<RxDevice>(Arrays.asList(rxs));
		
		if(cns != null) {
			Connection2[] result = new Connection2[cns.length];
			int i = 0;
			for(Connection2 cn : cns) {
				if(cn==null || cn.getRx()==null || !rxlst.contains(cn.getRx())){
					// skip connections of RXs outside the session
					continue;
				}
				
				// The connection's mode byte is ANDed with the session's permission bits for the
				// target; any shared bit keeps the connection.
				byte streams = cn.getMode();
				String targetId = cn.getTargetId();
				// confirm the session has permission for the target
				if((deviceManager.getSessionPerm(sessionId,targetId) & streams)!=0){
					result[i++] = cn;
				}
			}
			
			// The result is trimmed to the number of connections kept.
			if(i<result.length) {
				connections = Arrays.copyOf(result, i);
			} else {
				connections = result;
			}
		} 
		
		return connections;
	}
	
	/**
	 * @param sessionId
	 * @param rxId
	 * @param sources
	 */
	public synchronized void switchMrTargets(String sessionId, String rxId, TargetPermission[] sources) {
		
		// The stored inner map is edited in place below and then replaced, all under this object's
		// lock.
		Map<String, ConnectionKey> oldMappings = mappings.get(rxId);
		// May be null; it is still put into every event.
		RxDevice rx = deviceManager.findReceiver(rxId);
		
		
		ManagedSession userSession = getUserSession(sessionId);
		// Empty strings are used when there is no session or no logged-in user.
		String userId="";
		String userName="";
		if(userSession != null) {
			User user = userSession.getLoginUser();	
			if(user != null) {
				userId=user.getId();
				userName=userSession.getUsername();
			}
		}
		
		
		Map<String, ConnectionKey> newMappings = new HashMap<String, ConnectionKey>();
		
		ConnectionKey key = null;
		for(int i=0;i<sources.length; i++) {
			key = null;
			String vmcnName="";
			String mrSourceId = StringUtils2.decode(sources[i].targetId);
			
			// A source known to the VM registry is named from the registry, except a type 3 entry
			// with a link TX id, which uses that TX id and the TX name. Otherwise a link id is
			// reduced to its base TX id and named after that TX when found. Any other source
			// yields no key.
			DeviceConfig vmcn = vmcnRegistry.getVm(mrSourceId);
			if(vmcn != null) {
				String txId="";
				String cname=vmcn.getName();
				if(vmcn.getType() == 3 && vmcn.getLinkTxId().length()>0){
					txId=vmcn.getLinkTxId();
					cname=vmcn.getTxName();
				}
				key = new ConnectionKey( rxId, mrSourceId, txId, sources[i].monitor, sources[i].streamPerm, userId, userName ,cname);
				newMappings.put(mrSourceId, key);
			} else if (DeviceConfig.isLinkId(mrSourceId)) {
				String txId = DeviceConfig.toBaseId(mrSourceId);
				TransmitterDevice tx = deviceManager.findTransmitter(txId);
				if(tx != null) {
					vmcnName = tx.getName();
				}
				key = new ConnectionKey( rxId, mrSourceId, txId, sources[i].monitor, sources[i].streamPerm, userId, userName , vmcnName);
				newMappings.put(mrSourceId, key);
			}
			// A source that yields no key is only logged and left out of the new map.
			if(key == null) {
				// not to break connection
				System.err.println("ConnectManager->switchMRTarget (0x33E): illegal connection reported by MR! vmcnID="+mrSourceId );
			}
			
			// With no previous mapping for the RX, each resolved source gets its own 1074 event.
			if(oldMappings == null) {
				if(key != null) {
					Map<String, ConnectionKey> singleMapping = new HashMap<String, ConnectionKey>();
					singleMapping.put(mrSourceId, key);
					eventBus.enqueue(new MultiConnectionEvent(1074, rx, (HashMap<String, ConnectionKey>)singleMapping));
				}
				continue;
			}
			// A resolved source not mapped before gets a 1074 event; one that was mapped is
			// removed from the old map so it is not reported as lost.
			if(!oldMappings.containsKey(mrSourceId) && key != null) {
				Map<String, ConnectionKey> singleMapping = new HashMap<String, ConnectionKey>();
				singleMapping.put(mrSourceId, key);
				eventBus.enqueue(new MultiConnectionEvent(1074, rx, (HashMap<String, ConnectionKey>)singleMapping));
				continue;
			}
			// still present, so it is not removed below
			oldMappings.remove(mrSourceId);
		}
		
		// What is left in the old map are sources no longer reported, and each gets its own 1075
		// event. A source that was mapped before but now yields no key was removed above, so it
		// gets no 1075 event and is absent from the new map.
		if(oldMappings != null && oldMappings.size() > 0) {
			String vmcnName="";
			for(Map.Entry<String, ConnectionKey> mapping : oldMappings.entrySet()) {
				if(mapping.getValue() != null) {
					Map<String, ConnectionKey> singleMapping = new HashMap<String, ConnectionKey>();
					singleMapping.put(mapping.getKey(), mapping.getValue());
					eventBus.enqueue(new MultiConnectionEvent(1075, rx, (HashMap<String, ConnectionKey>)singleMapping));
				}
			}
		}

		if(oldMappings != null) {
			mappings.remove(rxId);
		}
		// The new map always replaces the old one, even when empty, and a 1073 receiver event
		// follows without logging.
		mappings.put(rxId, newMappings);
		eventBus.enqueueUnlogged(new ReceiverEvent(1073, rx));
	}
	
	public synchronized ConnectionKey[] listMappings(String sessionId) {    	
    	List<ConnectionKey> keyset = new ArrayList<ConnectionKey>();
    	// Flattens every RX's map into one array of ConnectionKey copies.
    	for(Iterator<Map.Entry<String, Map<String, ConnectionKey>>> entries = mappings.entrySet().iterator(); entries.hasNext(); ) {
    		Map.Entry<String, Map<String, ConnectionKey>> entry = entries.next();
    		Set<Map.Entry<String, ConnectionKey>> vmcnCons = entry.getValue().entrySet();
    		for(Iterator<Map.Entry<String, ConnectionKey>> vmcns = vmcnCons.iterator(); vmcns.hasNext(); ) {
    			Map.Entry<String, ConnectionKey> vmcn = vmcns.next();
    			keyset.add(new ConnectionKey(vmcn.getValue()));
    		}
    	}
    	return keyset.toArray(new ConnectionKey[keyset.size()]);  
	}
	/**
	 * @param selfName
	 * @param cnnId the RX id and the VMCN id joined by "_"
	 * @return
	 */
	
	public ResultCode killVmcnConnection(String selfName, String cnnId) {
		// Splits on "_", so "RX1_VM2" gives RX "RX1" and source "VM2"; with no "_" the result is
		// DEVICE_NOT_FOUND, and any parts past the second are ignored.
		String[] ids=cnnId.split("_");
		if(ids.length<2){
			return ResultCode.DEVICE_NOT_FOUND;
		}
		String rxId=ids[0];
		String vmcnId=ids[1];
		
		Map<String, ConnectionKey> cns=mappings.get(rxId);
		if(cns==null){
			return ResultCode.DEVICE_NOT_FOUND;
		}
		
		// A source missing under a known RX leads to NOTHING_TO_DO below.
		ConnectionKey vmcn=cns.get(vmcnId);
		
		if(vmcn!=null){
			RxControl modeRecord = new RxControl();
        	// Unlike killConnection, the mode sent is 0; the device is addressed by RX id and
        	// source id.
        	modeRecord.setMode(new AccessMode((byte)0));
        	modeRecord.setCommand(3);
        	modeRecord.setRequester(selfName);
        	modeRecord.setStreams((byte) 62);

        	try{
        		ServerMain.getPollingManager().triggerByRxid(rxId);
        	}catch(Exception e){}
        	
        	ResultCode result = deviceManager.operateDevice(modeRecord, rxId, vmcnId);

        	// Same fallback as killConnection: on failure the RX's connection entry is dropped
        	// locally and SUCCESS returned, while the mapping stays.
        	if(result != ResultCode.SUCCESS){
        		System.err.printf("[killVMCNConnection] ==> remove RX connection for %s", vmcn.getRxId());
        		dropConnection(vmcn.getRxId());
        		result = ResultCode.SUCCESS; 
        	}
        	return result;
		}
		return ResultCode.NOTHING_TO_DO;
	}

	/**
	 * @param selfName
	 * @param rxId
	 * @param monitor
	 * @return
	 */
	public ResultCode killVmcnConnectionByMonitor(String selfName, String rxId, int monitor) {

		Map<String, ConnectionKey> cns=mappings.get(rxId);
		if(cns==null){
			return ResultCode.DEVICE_NOT_FOUND;
		}
		
		// Every mapping on the given monitor is acted on, not just the first, and each gets its
		// own command 3 sent to its source id.
		ResultCode ret = ResultCode.NOTHING_TO_DO;
		Map<String, ConnectionKey> snapshot;
		synchronized(this) {
			snapshot = new HashMap<String, ConnectionKey>(cns);
		}
		for(Iterator<Map.Entry<String, ConnectionKey>> entries = snapshot.entrySet().iterator(); entries.hasNext(); ) {
			Map.Entry<String, ConnectionKey> entry = entries.next();
			ConnectionKey vmcn=entry.getValue();
			if(vmcn.getMonitor() == monitor) {
				RxControl modeRecord = new RxControl();
            	modeRecord.setMode((byte)0);
            	modeRecord.setCommand(3);
            	modeRecord.setRequester(selfName);
            	modeRecord.setStreams((byte) 62);

            	try{
            		ServerMain.getPollingManager().triggerByRxid(rxId);
            	}catch(Exception e){}
            	ResultCode result = deviceManager.operateDevice(modeRecord, rxId, vmcn.getVmcnId());

            	// On failure the RX's connection entry is dropped locally.
            	if(result != ResultCode.SUCCESS){
            		System.err.printf("[killVMCNConnectionByMonitor] ==> remove RX connection for %s", vmcn.getRxId());
            		dropConnection(vmcn.getRxId());
            		result = ResultCode.SUCCESS; 
            	}
            	ret = result;

			}
		}
		
		// NOTHING_TO_DO is returned after the loop when no mapping matched.
		return ret;

	}

	/**
	 * @param rxId
	 */
	private synchronized void removeMapping(String rxId) {
		// Removes the RX's whole inner map without queuing any event.
		Map<String, ConnectionKey> conMappings = mappings.remove(rxId);
	}
	
	public HashMap<String, Boolean> getIdsInUse(boolean kcn, boolean vm) {
		HashMap<String, Boolean> result = new HashMap<String, Boolean>();
		// Both lists come from the server group; kcn selects connection ids and vm selects RX ids
		// of multi-source keys, each stored with the value true, so an id in both lists appears
		// once.
		Connection2[] cns = ServerMain.getServerGroup().getSessionSnapshot( null);
		ConnectionKey[] cks = ServerMain.getServerGroup().getSessionsByHost( null);
		if(kcn) {
	    	if(cns != null) {
	        	for(Connection2 cn : cns) {
	            	result.put(cn.getId(), true);
	        	}
	    	}
		}
		
		if(vm) {
	    	if(cks != null) {
	        	for(ConnectionKey ck : cks) {
	            	result.put(ck.getRxId(), true);
	        	}
	    	}
		}
		
		return result;
	}
}
