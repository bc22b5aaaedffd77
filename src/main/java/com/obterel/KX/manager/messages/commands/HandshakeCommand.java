/*
 * Handles and sends the handshake between servers of a redundancy group. handle parses the peer's
 * ServerSettings and drops it on a database version mismatch. It then looks for the peer's
 * RedundancyManager by device id, then by sender address, then by each address the peer lists; an
 * accepted connection from an unknown peer is closed later on a dispatched ConnectionCloseTask.
 * For a known peer it records ports, registry entries and the selected peer, then branches on
 * primary or secondary mode, possibly pushing, rebuilding or applying redundancy settings directly
 * or through dispatched tasks. Every path of handle returns null; replies go out through
 * conn.send. sendStandbyCommand waits for standby and then forwards this server's status.
 */
package com.obterel.KX.manager.messages.commands;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import app.daemon.BackupSettings2;
import app.daemon.Device2;
import app.net.AcceptedConnection;
import app.net.AppConnectionAdapter;
import app.net.ConnectionEvents;
import app.net.ConnectionHandler;
import app.net.HostPortAddress;
import app.net.Packet;
import app.net.PacketContext;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import redundancy.Group;
import redundancy.ServerGroup;
import redundancy.DeviceProfileColumns;
import redundancy.PeerRegistry;
import redundancy.RedundancyManager;
import redundancy.ServerSettings;
import redundancy.ServerState;
import encoding.BeanFactory;
import encoding.StringUtils2;

public class HandshakeCommand extends ExchangeVersionCommand
{
	public static final int INCOMMAND_ID = 0x152;
    private final static Logger logger = Log.getLogger(HandshakeCommand.class);
    /**
     * One layout serves both directions, since the constructor passes it as request and response
     * format; the bracketed part after serverStates describes each list entry as a server id and
     * an address.
     */
    public final static String FMT_VERSION = "I2<devType>I4<hwVersion>I4<fwVersion>D8<devId>S32<devName>D4<ipAddr>I2<port>D1<serverMode>D1<serverStatus>S32<groupId>I2<secondaryPort>D1<realMode>D1<realStatus>A0<serverStates>[D8<serverId>D4<serverIpAddr>]I4<derbyport>S0<IPList>S0<dbversion>";
    
    public HandshakeCommand()
    {
    	this(null);
    }
    
    public HandshakeCommand(ConnectionHandler conn)
    {   
    	// Incoming packets are parsed into ServerSettings, which handle reads back through
    	// getInParam.
    	super(FMT_VERSION, ServerSettings.class, FMT_VERSION, conn);
        setValidationRequired(false);
    }
    
    @Override
    public Packet handle(PacketContext ctx)
    {	
    	ServerSettings req = null;

		 String peeraddr = null;
		 
    	try
    	{
    		// If the packet cannot be turned into ServerSettings, the handshake is dropped and
    		// nothing is sent.
    		req = (ServerSettings)getInParam();
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    		return null;
    	}
    	
    	 req.validate();
    	 req.printData();
    	 // Splitting an empty string gives one empty element, not zero, which is why the check
    	 // below tests for a single empty entry; for example "" becomes {""} and is then replaced
    	 // by the sender's address.
    	 String[] IPList = req.IPList.split(";");
		 
		 System.out.println("(](](](](] Received IPList("+IPList.length+") : "+req.IPList);

		 ServerGroup myServerGroup = null;
		 RedundancyManager remote_manager = null;
		 boolean hasFoundRemoteServer = true;
		 boolean needHandleStandby = false;
		 
    	try
    	{
    		ConnectionEvents conn = ctx.getConnection();
    		peeraddr = conn.getRemoteAddr(); 
            
            if(IPList == null || IPList.length == 0 || (IPList.length == 1 && IPList[0].length() == 0))
            {
            	IPList = new String[]{peeraddr};            	
            }
                    	
    		String dbversion = req.dbversion;
    		// The comparison ignores case; on a mismatch the code only logs and returns, so the
    		// connection is neither answered nor closed.
    		if(!ServerMain.getVersion2().equalsIgnoreCase(dbversion))
    		{
        		System.out.println("!~!~!~!~!~!~!~!~! Received HANDSHAKE Command from "+peeraddr+", but Version did not match !~!~!~!~!~!~!~!~!");

    			return null;
    		}    		
    		
    		// This hex id is the peer's key for the manager lookup, the registry entries and the
    		// standby slot.
    		String monitorip = StringUtils2.toHexString(req.devId);
    		 
    		 myServerGroup = ServerMain.getServerGroup();

    		 remote_manager = myServerGroup.getManagerById(monitorip);
    		 // hasFoundRemoteServer stays true only for a match by device id. A match by address
    		 // or IP list leaves it false, which later allows filling an empty standby slot and
    		 // keeps the address-update step from running.
    		 if(remote_manager == null)
    		 {
    			 hasFoundRemoteServer = false;
    			 remote_manager = myServerGroup.getManagerByHost(peeraddr);
    		 } 
    		 
    		 if(remote_manager == null)
    		 {
    			 boolean foundInIpList = false;
    			 // Each listed address is tried in order, and the first that maps to a manager
    			 // wins.
    			 if(IPList != null && IPList.length > 0)
    			 {
    				 for(String ip:IPList)
    				 {
            			 remote_manager = myServerGroup.getManagerByHost(ip);
            			 
            			 if(remote_manager != null)
            			 {
            				 foundInIpList = true;
            				 break;
            			 }
        			 }
        		 }  

    		 // Only an accepted connection is closed; for other connection types the unknown peer
    		 // is just logged and dropped.
    		 if(!foundInIpList)
    		 {
    			 if(conn instanceof AcceptedConnection)
                 {
                     shutdownConnection((AcceptedConnection)conn);
                 }

        		 System.out.println("!~!~!~!~!~!~!~!~! Received HANDSHAKE Command from "+peeraddr+", but remote Server was unknown !~!~!~!~!~!~!~!~!");
        		 
        		 return null;    
        	 } 
    		 }

    		 if(!hasFoundRemoteServer)
    		 {
        		 // When the stored settings are in mode 1, the manager index is used one-based
        		 // into the secondary list: index 2 reads defined_servers[1]. An index above the
        		 // list length leaves the list untouched.
        		 BackupSettings2 backupinfo = ServerMain.getDatabaseService().getMultiRedundancySettingsFor(null);
        		 if(backupinfo != null &&
        				 backupinfo.getMode() == 1)
        		 {
        			 Device2[] defined_servers = backupinfo.getSecondaryList();
        			 
        			 int my_index = remote_manager.getIndex();        			   			 
        			 
        			 if(my_index <= defined_servers.length)
        			 {
        				 if(defined_servers[my_index-1].serverID == null || 
                				 defined_servers[my_index-1].serverID.length() == 0)
                		 {
        					 needHandleStandby = true;
        					 // The id is written into the array element in place, and the same id
        					 // is also sent to the server group by the ServerIpListTask dispatched
        					 // below.
        					 defined_servers[my_index-1].serverID = monitorip; 
                		 }
        			 }
        		 }
    		 }

    		 if(needHandleStandby)
    		 {
    			 final String sip = monitorip;
    			 final int ii = remote_manager.getIndex();
    			 ServerMain.dispatchTask(new ServerIpListTask(this, ii, sip));
    		 }

    		// peer address has changed
    		 if(hasFoundRemoteServer && remote_manager != null && 
    				 remote_manager.getPeerServer() != null && 
    				 !remote_manager.getPeerServer().getAddr().getHost().equalsIgnoreCase(peeraddr))
    		 {
    			remote_manager.updatePeerAddress(peeraddr, monitorip);
    		 }
			 
   		     // When checkBroadcastTimeout returns false, the handshake is refused: an accepted
   		     // connection is closed, and any other connection is only logged.
   		     if(!remote_manager.checkBroadcastTimeout())
   		     {
   		    	 boolean isTCP = false;
		    	 if(conn instanceof AcceptedConnection)
		         {	    	        	 		 
			    	 shutdownConnection((AcceptedConnection)conn);
		    		
			    	 isTCP = true;
		         }
		    	 
		    	 if(isTCP)
		    	 {
            		 System.out.println("!~!~!~!~!~!~!~!~! Received TCP HANDSHAKE Command from "+peeraddr+", but broadcast wasn't available, so shutdown connection !~!~!~!~!~!~!~!~!");
            		 return null;
		    	 }
		    	 
	    		 System.out.println("!~!~!~!~!~!~!~!~! Received UDP HANDSHAKE Command from "+peeraddr+", but remote Server was unknown !~!~!~!~!~!~!~!~!");		    			    		 
	    		 return null;     	
    		 }

    		 remote_manager.setDelay(req.derbyport);
    		 remote_manager.setPort(req.secondaryPort);

		    	 final int manid = remote_manager.getIndex();

             // When the registry's standby status for this id counts as online, an active entry
             // keyed by address and a standby entry keyed by id are fetched or created, and both
             // are tagged with the manager index.
             boolean remoteInRedundantState = DeviceProfileColumns.isOnline(PeerRegistry.getStandbyStatus(monitorip));
             if(remoteInRedundantState)
             {  
            	 PeerRegistry r = PeerRegistry.getOrCreateActive(peeraddr, req);	 
            	 PeerRegistry livr = PeerRegistry.getOrCreateStandby(monitorip, req, peeraddr);
            	 
            	 r.setStateCode(manid);
            	 livr.setStateCode(manid);
             }

    		 myServerGroup.updatePeerDevId(manid, req);

    		 AppConnectionAdapter conne = null;
    		 
    		 // Only an accepted connection is wrapped; for other connections, selectPeer receives
    		 // null.
    		 if(conn instanceof AcceptedConnection)
    		 {
        	    	conne = new AppConnectionAdapter(conn);
    		 }      

    		 // The peer entry is created once, from the device id, name, sender address and the
    		 // peer's secondaryPort; later handshakes reuse it.
    		 if(remote_manager.getPeerServer() == null)
    		 {
                 remote_manager.setupPeer(monitorip, req.devName, new HostPortAddress(peeraddr, req.secondaryPort));          
    		 }

             remote_manager.selectPeer(req, conne, peeraddr);

             if(myServerGroup.isPrimaryMode())
             {
            	 // A primary that gets an incoming handshake from a peer with another group id
            	 // pushes its settings through syncPeerSettings and stops here, so neither ack nor
            	 // event follows.
            	 if((conn instanceof AcceptedConnection) && !myServerGroup.getGroupId().equals(req.groupId))
                 {            	 
            		 logger.debug("[No{}] peer redundancy id {} is different from my id {}",manid,req.groupId,myServerGroup.getGroupId());
                	 
                	 remote_manager.syncPeerSettings();
                	 
                	 System.out.println("!~!~!~!~!~!~!~!~! Received TCP HANDSHAKE Command from "+peeraddr+", but redundancy id is different, so send Redundance Config !~!~!~!~!~!~!~!~!");
                
                	 return null;
                 }
             }
             else
             {
            	 // A non-primary server continues only for manager 0; handshakes on any other
            	 // manager end here whatever the peer's real status.
            	 if(manid != 0)
            	 {
            		 System.out.println("!~!~!~!~!~!~!~!~! Received HANDSHAKE Command from "+peeraddr+", ignore handshake between slaves !~!~!~!~!~!~!~!~!");
            		 
            		 if(DeviceProfileColumns.isRealActive(req.realStatus))
                		 return null;
            		 
            		 return null;
            	 }
            	 
            	 // A peer with serverMode 1 that lists this server but has another group id makes
            	 // this server build settings from the peer's report and apply them at once on the
            	 // handling thread.
            	 if(req.serverMode == 1 && 
            			 myServerGroup.isSelfInStates(req) && 
            			 !myServerGroup.getGroupId().equals(req.groupId))
                 {            	            	          	
                	 System.out.println("!~!~!~!~!~!~!~!~! Received HANDSHAKE Command from "+peeraddr+", but redundancy id is different, so skip it !~!~!~!~!~!~!~!~!");

	            	 BackupSettings2 bs = createSecondaryServer(myServerGroup, req);
	            	 
	            	 if(bs != null)
	            	 {
	            		 ServerMain.getServerGroup().applyRedundancyMessage(peeraddr, bs);
	            	 }
                	
                	 return null;
                 }
            	 
            	 // Reaching this test with the same conditions means the group ids match, so
            	 // changed settings are applied later on a dispatched RedundancyApplyTask instead
            	 // of in the handler.
            	 if(req.serverMode == 1 && 
            			 myServerGroup.isSelfInStates(req) && 
            			 ServerGroup.hasRedundancyChanged(myServerGroup.getRedundancySettings(), req))
            	{            		 
            		 final BackupSettings2 bs = createSecondaryServer(myServerGroup, req);
            	
            		 ServerMain.dispatchTask(new RedundancyApplyTask(this, bs));
            	}   
             }   
             
   		 System.out.println("<>OOOOOOO<> "+peeraddr+" ServerRealStatus.isPeerRealActive : "+DeviceProfileColumns.isRealActive(req.realStatus));
   		System.out.println("<>OOOOOOO<> ServerManager["+remote_manager.getIndex()+"] getSelf().isSlave() : "+remote_manager.getLocalServer().isSlave());
   		System.out.println("<>OOOOOOO<> ServerGroup.isGroupActive() : "+myServerGroup.isGroupActive());
   		 
            // If the peer reports itself really active while the local server is a slave and the
            // group is active, the manager is forced and the others are switched to standby, with
            // -1 passed as the excepted index; nothing else is sent.
            if(DeviceProfileColumns.isRealActive(req.realStatus) &&
            	myServerGroup.isSelfInStates(req) &&
            	remote_manager.getLocalServer().isSlave() && myServerGroup.isGroupActive())
            { 
            	remote_manager.setForced(true);
            	
            	myServerGroup.switchOthersToStandbyExcept(-1);
            	
            	System.out.println("!~!~!~!~!~!~!~!~! Received HANDSHAKE Command from "+peeraddr+", tryToSwitchOthersStandby !~!~!~!~!~!~!~!~!");

            	return null;		
            }            
			
			 boolean needSendBroadcastBack = false;
			 
			 // An incoming ack carries HandshakeAckCommand's id, so it skips the reply block below
			 // and only leads to the event notification; an ack never gets an ack back.
			 int handcmd = ctx.getRawPacket().getCmd();

			 // The event sent to the peer Group depends only on whether the connection is an
			 // accepted one.
			 int related_event = conn instanceof AcceptedConnection?20504:20481;

			 if(handcmd != HandshakeAckCommand.INCOMMAND_ID)
			 {
				 if(conn instanceof AcceptedConnection)
		    	 {			
					// A primary that does not list the peer among its secondaries sends no ack and
					// notifies the peer Group with a different event below.
					if(myServerGroup.isPrimaryMode() && !myServerGroup.isServerInSecondaryList(monitorip))
		            {
		            	 needSendBroadcastBack = true;
		            }
		            else
		            {				
		            	((AcceptedConnection)conn).configureIdle(3000, 3);
		            	
		            	// The ack uses the ack command id and carries this server's status as seen
		            	// through this manager.
		            	if(ctx.getRawPacket().isExpectingResponse())
		            	{
		            	 ServerSettings rs = myServerGroup.getServerStatus(remote_manager);
		            	 
			             conn.send(getOutputMatcher().build(HandshakeAckCommand.INCOMMAND_ID, new Object[]{rs}));
		            	}			            	 
		            }
		    		}
		    		else
		    		{
					 // On a connection that is not accepted, the peer is answered through
					 // sendEvent340 instead of an ack.
					 remote_manager.sendEvent340(peeraddr);
		    		}
			 }
			 
			 Group peerServer = remote_manager.getPeerServer();
			 
			 if(peerServer != null)
			 {
				 if(needSendBroadcastBack)				 
					 peerServer.notifyEvent(20534, null);
				 else
					 peerServer.notifyEvent(related_event, null);
			 } 			 			 
    		 
    	}catch(IOException e)
    	{
    		e.printStackTrace();
    		
    		System.out.println("!~!~!~!~!~!~!~!~! Received HANDSHAKE Command but Exception happen !~!~!~!~!~!~!~!~!");
    		
    		return null;
    	}	    	
		
		return null;
	    
    }

	@Override
	protected int getCommandId() {
		return INCOMMAND_ID;
	}

	/**
	 * Builds settings that make the reporting peer the primary. The settings id comes from this
	 * server's current redundancy settings; the group id, secondary port and primary id come from
	 * the peer; the secondary list comes from the peer's serverStates. Entries whose id matches
	 * the primary id or whose host matches the primary host are left out. For example, states [X,
	 * P, Y], where P carries the primary id, give [Y], since entry 0 is skipped too. Any exception
	 * is printed and null is returned.
	 */
	public BackupSettings2 createSecondaryServer(ServerGroup myServerGroup, ServerSettings req) {
		try {
			String secondaryid = myServerGroup.getRedundancySettings().getSettingsId();
			
			BackupSettings2 bs = BeanFactory.create(BackupSettings2.class, secondaryid);
			bs.setMode(2);
			bs.setStatus(1);
			bs.setId(req.groupId);
			bs.setSecondaryPort(req.secondaryPort);
			bs.setPrimaryId(StringUtils2.toHexString(req.devId));
			
			ServerState[] ss = req.serverStates;
			
			List<Device2> lse = new ArrayList<Device2>();
			Device2 se;
			
			// The loop starts at index 1, so the first reported state never enters the list.
			for(int i=1;i<ss.length;i++)
			{
				se = new Device2();
				se.serverID = StringUtils2.toHexString(ss[i].serverId);
				
				if(se.serverID.equals(bs.getPrimaryId()))
					continue;
				
				if(se.serverID.equals("0000000000000000"))
					se.serverID = "";								
				
				se.host = ss[i].mAddress.getHost();

				if(se.host.equals(bs.getPrimaryHost()))
					continue;
				
				lse.add(se);
			}
			
			// When no entries remain, the secondary list is left as the bean was created.
			if(!lse.isEmpty())
			{
				Device2[] secondaryEntries = new Device2[lse.size()];

				for(int i=0;i<secondaryEntries.length;i++)
				{
					secondaryEntries[i] = lse.get(i);
				}

				bs.setSecondaryList(secondaryEntries);
			}
			
			return bs;
		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Sends this server's status to a peer after a switch to standby. It polls isStandby every 20
	 * ms and leaves the loop only on success or on an exception, which returns FAIL. It also
	 * returns FAIL when checkBroadcastTimeout is false for the peer's manager.
	 */
	public ResultCode sendStandbyCommand(Group peerServer)
	{
		if(this.getPeer().getAppConnection() instanceof AcceptedConnection)
			((AcceptedConnection)this.getPeer().getAppConnection()).configureIdle(3000, 3);
		
		ServerGroup servgroup = ServerMain.getServerGroup();
		
		// wait until the switch to standby has completed
		while(true)
		{			
			try {
				if(servgroup.isStandby())
					break;
				
				System.out.println("qpqpqpqpqpqpqpq Because Switch to StandBy do not complete, so pending to send 0x152 cmd");
				Thread.sleep(20);
			} catch (Exception e) {
				System.out.println("qpqpqpqpqpqpqpq Because Exception happened, so cancel to send 0x152 cmd");
				e.printStackTrace();
				return ResultCode.FAIL;
			}
		}
		
		RedundancyManager mgr = servgroup.findManagerByServer(peerServer);		  		 

		if(!mgr.checkBroadcastTimeout())
		{
			return ResultCode.FAIL;
		}
		
		ServerSettings rs = servgroup.getServerStatus(mgr);
		
		if(rs != null)
		{
			// The local IP list travels with the status, so the receiving handle can still match
			// this server by one of these addresses when its device id and sender address are
			// unknown there.
			rs.IPList = servgroup.getLocalIpList();
			
			// HandshakeAckCommand overrides getCommandId, so the same call on an ack instance
			// sends the ack id.
			Packet packet = buildPacket(this.getCommandId(), rs); 
			
			if(packet != null)
			{
				try {
					forward(packet);
					return ResultCode.SUCCESS;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return ResultCode.FAIL;
	}
	
	/**
	 * The connection is flagged closed at once, while the close itself runs later on a task
	 * dispatched through ServerMain rather than inside the handler.
	 */
	private void shutdownConnection(AcceptedConnection ac)
	{
		ac.markClosed();

		ServerMain.dispatchTask(new ConnectionCloseTask(this, ac));
	}
}
