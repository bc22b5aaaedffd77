/*
 * Answers the available-targets query (command 0x306) for the requesting device. It fetches the
 * target list for the device's id and session and overlays each target's alternate description
 * with the connect description from the receiver's target-access array. It then sends the list
 * and, if the receiver is powered on, restores it and schedules its receiver task. The receiver is
 * the device itself for an RxDevice, or the bound receiver of a TransmitterDevice. Lookup failures
 * become error replies carrying the exception's result code, and a null list becomes
 * TARGET_DOES_NOT_EXIST.
 */
package com.obterel.KX.manager.messages.commands;

import app.net.AbstractAppConnection;
import app.net.ConnectedDevice;
import app.net.Packet;
import app.net.PacketContext;
import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.DeviceTarget;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.TargetAccess;
import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import protocol.PacketHandler;
import protocol.PacketHandler2;

public class GetAvailTargets extends PacketHandler2 {
	public static final int INCOMMAND_ID = 0x306; 
    public String sessionId;
	
	public static final String FMT_GET_AVAIL_TARGETS = "S32<sessionId>";
	
	public static final String FMT_GET_AVAIL_TARGETS_RESP = "R2<rc>A0[D8<idBytes>S32<name>D1<activePerm>D1<altStreams>I2<typeNStatus>A5<txMap>[D8<idBytes>D4<ipAddrBytes>]S64<altDesc>]";
	
	public GetAvailTargets() {	
		super(FMT_GET_AVAIL_TARGETS, FMT_GET_AVAIL_TARGETS_RESP);
	}	

	@Override
	public Packet createResponse(PacketContext ctx) {
		ConnectedDevice dev = ctx.getConnectedDevice();
		DeviceBase2 fromDev = (DeviceBase2)dev;
		// Without a connected device there is no id to look up, so the stack is printed and
		// nothing is returned.
		if(fromDev ==null)
		{
	        (new Exception("CmdGetTargetList(0x306): dev==null")).printStackTrace();
	        return null;
		}
        DeviceTarget[] targetList =null;
		boolean fromSdk = ((AbstractAppConnection) ctx.getConnection()).isFromSdk();
		try
		{
			// Both branches make the same call, so the device type does not change the lookup.
			if(fromDev instanceof TransmitterDevice)
				targetList =getSIF().getAvailableTargets(fromDev.getId(),this.sessionId,"0x306");
			else 
				targetList =getSIF().getAvailableTargets(fromDev.getId(),this.sessionId,"0x306");
		}
		catch(ManagerException e1)
		{			
			return createResponse(ctx, e1.getResultCode());
		}
		
		if (targetList == null)
			return new Packet(ctx.getRawPacket(), ResultCode.TARGET_DOES_NOT_EXIST.getValue());
	
		RxDevice trx=null;
		if(fromDev instanceof RxDevice)
			trx = (RxDevice) fromDev;
		else if(fromDev instanceof TransmitterDevice)
			trx = ((TransmitterDevice) fromDev).getBiTReceiver();
		if(trx!=null) {
			// A receiver that is not yet logged in takes this request's session id before its
			// access array is read.
			if(!trx.isLogined())
				trx.setSessionId(this.sessionId);
			TargetAccess[] tarAccess = trx.getTargetAccessArray();
			// The overlay pairs targets and access entries by index, so it runs only when both
			// arrays have the same length; otherwise the list is sent with its descriptions
			// unchanged.
			if(targetList.length != tarAccess.length)
			{
				System.err.println("    CmdGetTargetList!!!! targetList.length="+
								targetList.length+" tarAccess.length="+tarAccess.length);
			}
			else
			{
				String connectDescription = null;
				for (int i = 0; i < targetList.length; i++) {
					// An index whose ids differ is only logged and keeps its own description.
					if (!targetList[i].getId().equals(tarAccess[i].getId())) {
						try{
							System.err.println("   CmdGetTargetList!!! match with 0x340 " + String.format("%2s",i) + "  Target, ID:" + targetList[i].getId() + " altDesc:"+targetList[i].getAltDesc() + 
								"  " + "\t\t\tAccessArray, ID:"+ tarAccess[i].getId() + " connectDescription:"+ tarAccess[i].getConnectDescription());
						}
					    catch(Exception e){}
			        }
			        else
			        {
				        connectDescription=tarAccess[i].getConnectDescription(); 
				        // Null or empty descriptions become a single space, so a matched target
				        // never keeps its old text.
				        if(connectDescription==null || connectDescription.length()==0) 
				        	connectDescription=" ";
			        	targetList[i].setAltDesc(connectDescription);
			        }		        
		        }
 			} // end of if(targetList.length != tarAccess.length)
		} // end of if(trx!=null)
	       
		getOutputMatcher().sendResponse(new PacketHandler(this, getConnection()),
				ctx.getResponseCmd(), ResultCode.SUCCESS.getValue(), targetList);
			
		// Runs after the response is sent, so the reply does not wait on power restoration or task
		// scheduling.
		if (trx != null ) {
			if (trx.isPowerOn()) {  // device is on: restore it and schedule its receiver task
				trx.onPowerRestored();
				
				ServerMain.getDeviceManager().scheduleReceiverRefresh(trx, "","0x306");

			}
		}
				
		return null;
	}

}
