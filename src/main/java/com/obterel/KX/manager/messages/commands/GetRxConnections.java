/*
 * Answers the RX-connections query (command 0x31A) by choosing a set of Connection2 records and
 * sending them in the response layout. SDK clients get the connections of their session, narrowed
 * to those whose target, or a connected TX stream of an unbound target, matches one of the
 * requested device addresses. Device clients get the session registry's RX connections, filtered
 * by the device list for the requesting device. An empty or null result becomes a DEVICE_NOT_FOUND
 * reply; otherwise the handler sends the response itself and returns null.
 */
package com.obterel.KX.manager.messages.commands;

import app.net.AbstractAppConnection;
import app.net.ConnectedDevice;
import app.net.Packet;
import app.net.PacketContext;
import com.obterel.KX.manager.devices.ConnStatus;
import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.session.Connection2;
import protocol.PacketHandler;
import protocol.PacketHandler2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GetRxConnections extends PacketHandler2 {
	public static final int INCOMMAND_ID = 0x31A; 
	public String sessionId;
	public byte[][] devIds;

    
	public static final String FMT_GET_RX_CONNECTIONS = "A0<devIds>[D8]S32<sessionId>";
	// [8*1]
	public static final String FMT_GET_RX_CONNECTIONS_RESP = "R2<rc>A0[D12<idBytes>D8<rxIdBytes>D8<targetIdBytes>D1<streams>D1<mode>D8<startTimeBytes>S32<rxName>S32<targetName>S32<username>]";  	
	public GetRxConnections() {	
		super(FMT_GET_RX_CONNECTIONS, FMT_GET_RX_CONNECTIONS_RESP);
	}	



	@Override
	public Packet createResponse(PacketContext ctx) {
		Connection2[] courseResult;
		courseResult = null;
		Connection2[] Sessions;
		Sessions = null;
		if(((AbstractAppConnection) ctx.getConnection()).isFromSdk())   // request from SDK client
		{
			List<String> devAddrs = new ArrayList();
			// Converts the raw device ids into address strings in devAddrs; the return value also
			// flags the cases where no filtering is wanted.
			int nRet = DeviceManager.parseDeviceIds(this.devIds,devAddrs);
			String target;
			byte streams;
			Connection2[] srcConns = null;
			srcConns = getSIF().getConnections(sessionId);
			// Integer.MAX_VALUE and 2147483644 are special results: all connections are reported
			if(nRet != Integer.MAX_VALUE && nRet != 2147483644) 
			{
				int j = 0;
				// Sized to the source count because each connection is added at most once: every
				// add is followed by a break out of the address loop.
				courseResult = new Connection2[srcConns.length];
				for(Connection2 cconn : srcConns)	
				{
					if(cconn.getTarget() == null)
						continue;
					target = cconn.getTarget().getId();
					// Only streams enabled on both the connection and its target are checked. For
					// example, connection 0b0101 and target 0b0110 give 0b0100, so only TX id
					// index 2 can match below.
					streams = (byte) (cconn.getStreams() & cconn.getTarget().getStreams());
					for(String addr: devAddrs)
					{
						if( target.equals(addr) ) 
						{
							courseResult[j++] = cconn;
							break;
						}
						else 
						{  // not the target itself: check the TX ids of an unbound target
							if( cconn.getTarget().isBound() == false)
							{
								String ids[]= cconn.getTarget().getTxIds();
								// This continue moves on to the next requested address, not the
								// next connection.
								if(ids ==null) continue;
								boolean bTx=false;
								ConnStatus cs = cconn.getTarget().getConnStatus();
								for(int i=0;i< ids.length ;i++)  
								{
									// Bit i of the stream mask gates TX id i, and a match counts
									// only if that stream's status is connected.
									if(( ( (1<<i) & streams) !=0 ) && ids[i] !=null && addr.equals(ids[i]) ) 
									{
										if(ConnStatus.isConnected(cs.getStreamStatus(i)) ) {
											courseResult[j++] = cconn;
											bTx=true;
											break;
										}
									}
								}
								if(bTx) break;
							}
						}
					}
				} // end of for(Connection2 cconn
				// Trims unused tail slots so no null entries are sent; if nothing matched, the
				// array becomes empty and the DEVICE_NOT_FOUND branch is taken.
				if(j < srcConns.length)
				{
					courseResult = Arrays.copyOf(courseResult, j);
				}
				Sessions = courseResult;
			}  // end of if not all connections
			else
			{
				Sessions = srcConns;
			}
		}
		else   // request from a device
		{
			Sessions = ServerMain.getSessionRegistry().getActiveConnections(sessionId);
			ConnectedDevice dev = ctx.getConnectedDevice();
			DeviceBase2 fromDev = (DeviceBase2)dev;
			Sessions = ServerMain.getDeviceManager().filterRxPullStreams(fromDev, Sessions, "0x31A");
		}
		
		if(Sessions ==null || Sessions.length ==0) {
			return Packet.createResponse(ctx.getRawPacket(), ResultCode.DEVICE_NOT_FOUND.getValue());
		}
		else
		{
			// The response is written here through the output matcher, which is why the method
			// returns null on success.
			getOutputMatcher().sendResponse(new PacketHandler(this, getConnection()),
					ctx.getResponseCmd(), ResultCode.SUCCESS.getValue(), Sessions);
		}		
						
		return null;
	}
}
