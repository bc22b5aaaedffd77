/*
 * Carries an encoded redundancy settings string between servers under command 0x160. handle passes
 * the received params to the server group's onRedundancyMessage, then replies with success
 * directly on the connection only when a Group is attached to it; it always returns null. The send
 * methods build the packet with eventType 0 and the given string. sendSetting either waits for the
 * result or forwards without waiting, and sendSettingTo always waits.
 */
package com.obterel.KX.manager.messages.commands;

import java.io.IOException;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import app.net.ConnectionHandler;
import app.net.Packet;
import app.net.PacketContext;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import protocol.ForwardingHandler;
import protocol.PacketBuilder;
import protocol.PacketFormats;
import redundancy.Group;
import redundancy.RedundancyManager;

public class MultiRedundancySettingCommand  extends ForwardingHandler
{
	private final static Logger logger = Log.getLogger(MultiRedundancySettingCommand.class);
    public final static int INCOMMAND_ID = 0x160;
    private final static String FMT_MULTI_REDUNDANCY = "I2<eventType>S0<params>";

	public String params;
	public int eventType;
	
	/**
	 * This separate matcher is used only to build outgoing packets.
	 */
	PacketBuilder formatter = PacketFormats.createMatcher(FMT_MULTI_REDUNDANCY);
	
    public MultiRedundancySettingCommand()
    {
        super(FMT_MULTI_REDUNDANCY);
        setValidationRequired(false);
    }
    
    /**
     * This constructor passes only the connection, leaving format and validation to
     * ForwardingHandler.
     */
    public MultiRedundancySettingCommand(ConnectionHandler conn)
    {
        super(conn);
    }
    
	@Override
	public Packet handle(PacketContext ctx) 
	{
		System.out.println("{}^_^_^_^_^_^ Received MultiRedundancy Setting from "+ctx.getConnection().getRemoteAddr());
		
		ResultCode rc = ResultCode.SUCCESS;
		
		Packet respon;
		
		// The connected device is cast to Group, so any other device type throws here.
		Group attachedone = (Group)ctx.getConnectedDevice();
		
		// The settings are handed on before the null check, so they are processed even when no
		// Group is attached and no reply goes out.
		ServerMain.getServerGroup().onRedundancyMessage(ctx, 0, params);
		
		if(attachedone == null)
		{
			System.out.println("^_^_^_^_^_^ Received MultiRedundancy Setting from "+ctx.getConnection().getRemoteAddr()+" But could not find its KEServer Object!!!");
			
			return null;
		}
		
		respon = this.createResponse(ctx, rc);
		
		try {
			ctx.getConnection().send(respon);
			System.out.println("^_^_^_^_^_^ Received MultiRedundancy Setting from "+ctx.getConnection().getRemoteAddr()+" and respond it : "+respon.getCmd());
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public ResultCode sendSettingDefault(String encodedata)
	{
		return sendSetting(encodedata, false);
	}
	
	/**
	 * With needResponse, the packet goes through getResult and its result is returned. Without it,
	 * the packet is forwarded, and SUCCESS means only that forward did not throw. A packet that
	 * fails to build gives FAIL.
	 */
	public ResultCode sendSetting(String encodedata, boolean needResponse)
	{
		Packet packet = formatter.build(INCOMMAND_ID, new Object[]{Integer.valueOf(0), encodedata});
		
		if(packet != null)
		{
			// Every send logs the calling thread's stack trace along with the peer address.
			System.out.println("^_^_^_^_^_^ Send MultiRedundancy Setting to "+getPeer().getAppConnection().getRemoteAddr()+" "+RedundancyManager.stackTraceOf(Thread.currentThread()));
			
			if(needResponse)
			{
				return this.getResult(packet);
			}
			else
			{
				try {
					this.forward(packet);
				} catch (IOException e) {
					e.printStackTrace();
					return ResultCode.FAIL;
				}
				
				return ResultCode.SUCCESS;
			}
		}
		
		return ResultCode.FAIL;
	}
	
	/**
	 * Builds the same packet as sendSetting and always goes through getResult; managerIdx is not
	 * placed in the packet.
	 */
	public ResultCode sendSettingTo(int managerIdx, String encodedata)
	{
		Packet packet = formatter.build(INCOMMAND_ID, new Object[]{Integer.valueOf(0), encodedata});

		if(packet != null)
		{
			return this.getResult(packet);
		}
		
		return ResultCode.FAIL;
	}
}
