/*
 * Handles version announcements (command 0x120) and uses them only to trigger device discovery; it
 * never replies. The announced address is resolved first. The request is ignored when the server
 * group is inactive, or when the announced host belongs to another manager that is not known to
 * the group or fails the primary-mode rule. Otherwise the sender's address is scanned locally, at
 * most once per 3 seconds per address, or a remote scan runs when no address is available.
 */
package com.obterel.KX.manager.messages.commands;

import app.net.Packet;
import app.net.PacketContext;
import com.obterel.KX.manager.devices.DeviceAddressInfo;
import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.main.ServerMain;
import protocol.ForwardingHandler;
import redundancy.ServerGroup;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class GetVersion extends ForwardingHandler {
	public static final int INCOMMAND_ID = 0x120;

	public static final String FMT_VERSION = "I2<devType>I4<hwVersion>I4<fwVersion>D8<devId>S32<devName>"
			+ "D4<ipAddr>D8<primaryId>D4<primaryIpAddr>S32<groupId>";
	public static final String FMT_VERSION_RESP = "I2<devType>I4<hwVersion>I4<fwVersion>D8<devId>S32<devName>"
			+ "D4<ipAddr>I2<port>";
	
	/**
	 * Holds the last scan time in milliseconds per remote address, shared by all instances.
	 */
	final static ConcurrentHashMap<String, Long> ht = new ConcurrentHashMap<String, Long>();
	public GetVersion() {
		super(FMT_VERSION, DeviceAddressInfo.class, FMT_VERSION_RESP, null);
		setValidationRequired(false);
	}


	@Override
	public Packet createResponse(PacketContext ctx) {
		DeviceAddressInfo outparam = (DeviceAddressInfo) this.getInParam();
		outparam.resolveHostAndId();
		ServerGroup srvGroup = ServerMain.getServerGroup();
		if(srvGroup.isGroupActive()==false)
			return null;
		
		if( ! StringUtils.isBlank(outparam.mHost)
				&& !outparam.mHost.equals("0.0.0.0")
				&& !srvGroup.getPrimaryHost().equals(outparam.mHost)
				&& !(StringUtils.isNotBlank(outparam.groupId) && outparam.groupId.equals(srvGroup.getGroupId()) )
				)
		{
			if(!(srvGroup.getManagerByHost(outparam.mHost)!=null && (srvGroup.isPrimaryMode() || StringUtils.isBlank(outparam.groupId)) )  )
				return null;
		}
		
		String ipStr="";
		String errMsg = "0x120 -- IP:";	
		try
		{
			ipStr=ctx.getConnection().getRemoteAddr();
			errMsg +=ipStr;
		}
		catch(Exception e)
		{}
		
		
		if( !StringUtils.isEmpty(ipStr) )
		{
			boolean skip=false;

			if(ht.containsKey(ipStr))
			{
				 // For example, a last scan at 10000 ms and a request at 12000 ms give 2000, so
				 // the scan is skipped; at 13500 ms it scans and the stored time moves.
				 long diff = System.currentTimeMillis() -((Long)ht.get(ipStr)).longValue();
				 // skip if the same address was scanned within the last 3 seconds
				 if(diff < 3000) {
					skip=true;
				 }
			}
			if(!skip){
				DeviceManager.scanLocal(ipStr, errMsg);
				// The time is stored only when a scan ran, so skipped requests do not extend the
				// window.
				ht.put(ipStr, System.currentTimeMillis());
			}
		}
		else
		{
			DeviceManager.scanRemote(errMsg);
		}
				
		return null;
	}
}
