/*
 * Answers command 0x316 with the VMCN configurations available to the requesting device. The
 * optional veropt field selects the extended request: when its first byte is 1, the lookup asks
 * for type 1, the reply code becomes RC_4STREAMSUPPORT, and the response layout switches to the
 * MRR1 format with its extra option strings. Lookup failures become error replies and a null list
 * becomes VMCN_NOT_EXIST; otherwise the handler sends the list itself and returns null.
 */
package com.obterel.KX.manager.messages.commands;

import app.net.AbstractAppConnection;
import app.net.ConnectedDevice;
import app.net.Packet;
import app.net.PacketContext;
import app.vm.DeviceConfig;
import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import protocol.PacketHandler;
import protocol.PacketHandler2;

/** 
 *  	Get the available VMCN list
 */
public class GetAvailVmcns extends PacketHandler2 {
	public static final int INCOMMAND_ID = 0x316;
	public String sessionId;
	/**
	 * Null means the plain request: type 0, SUCCESS and the MR layout.
	 */
	public byte[] 	veropt=null;
	public static final String FMT_GET_AVAIL_VMCNS = "S32<sessionId>D4<veropt>";

	public static final String FMT_GET_AVAIL_VMCNS_RESP_MR = "R2<rc>A0" +
			"[D1<byteConType>X3D8<idBytes>S32<txName>D1<activePerm>D1<altStreams>I2<typeNStatus>D4<ipAddrBytes>" +
			"X12I2<port>S32<authUser>S32<authPsw>I2<videoWidth>I2<videoHeight>D8<assTxidBytes>"+ 
			"X106S64<altDesc>X32]";

	public static final String FMT_GET_AVAIL_VMCNS_RESP_MRR1 = "R2<rc>A0" +
			"[D1<byteConType>X3D8<idBytes>S32<txName>D1<activePerm>D1<altStreams>I2<typeNStatus>D4<ipAddrBytes>" +
			"X12I2<port>S32<authUser>S32<authPsw>I2<videoWidth>I2<videoHeight>D8<assTxidBytes>"+
			 "S106<opt4Dev1>S64<altDesc>X32S1024<opt4Dev2>]";

	public GetAvailVmcns() {
		super(FMT_GET_AVAIL_VMCNS, FMT_GET_AVAIL_VMCNS_RESP_MR);
	}

	@Override
	public Packet createResponse(PacketContext ctx) {
		ConnectedDevice dev = ctx.getConnectedDevice();
		DeviceBase2 fromDev = (DeviceBase2)dev;
		if(fromDev ==null)
		{
	        (new Exception("CmdGetVMCNList(0x316): dev==null")).printStackTrace();
	        return null;
		}
		boolean fromSdk = ((AbstractAppConnection) ctx.getConnection()).isFromSdk();
        
		int getType=0;
		int ret = ResultCode.SUCCESS.getValue();
		if(veropt!=null && veropt[0]==1)
		{
			getType = 1;
            ret = ResultCode.RC_4STREAMSUPPORT.getValue();
            
			// Replaces the response format on this handler instance so the list is encoded with
			// the MRR1 layout.
			super.setPatterns(null, FMT_GET_AVAIL_VMCNS_RESP_MRR1);
		}
		
		DeviceConfig[] existingVmcnList =null;
		try
		{
			// Both branches make the same call, so the device type does not change the lookup.
			if(fromDev instanceof TransmitterDevice)
				existingVmcnList =getSIF().getAvailableVmcns(fromDev.getId(),this.sessionId,getType,"0x316");
			else
				existingVmcnList =getSIF().getAvailableVmcns(fromDev.getId(),this.sessionId,getType,"0x316");
		}
		catch(ManagerException e1)
		{
			return createResponse(ctx, e1.getResultCode());
		}
		
		if (existingVmcnList == null) {    			
			return new Packet(ctx.getRawPacket(), ResultCode.VMCN_NOT_EXIST.getValue());
		} 
		RxDevice trx=null;
		if(fromDev instanceof RxDevice)
			trx = (RxDevice) fromDev;
		else if(fromDev instanceof TransmitterDevice)
			trx = ((TransmitterDevice) fromDev).getBiTReceiver();
		
		if(trx!=null)
		{
			// A receiver that is not yet logged in adopts this request's session id; nothing else
			// is done with the receiver here.
			if(!trx.isLogined())
				trx.setSessionId(this.sessionId);
		}

		// ret carries either SUCCESS or RC_4STREAMSUPPORT as the reply code, so extended clients
		// see the different code even on success.
		getOutputMatcher().sendResponse(new PacketHandler(this, getConnection()),
				ctx.getResponseCmd(), ret, existingVmcnList);
					
		return null;
	}

}
