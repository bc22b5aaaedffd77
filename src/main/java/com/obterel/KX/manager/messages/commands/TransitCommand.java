/*
 * Sends and answers transit messages between redundancy peers under command 0x400, carrying a
 * source id and a timestamp string. handle looks up the RedundancyManager for the connected Group;
 * if that manager is working, it replies success on the connection and notifies the Group with the
 * received timestamp. Otherwise it only logs. handle always returns null. sendTransit waits for
 * the peer's result. sendTransitAsync hands the reply to a TransitResponseCallback, which parses
 * it with responseMatcher and passes it to the caller's consumer.
 */
package com.obterel.KX.manager.messages.commands;

import java.io.IOException;
import java.util.function.Consumer;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import app.net.ConnectionHandler;
import app.net.Packet;
import app.net.PacketContext;
import com.obterel.KX.manager.main.ResultCode;
import protocol.ForwardingHandler;
import protocol.PacketBuilder;
import protocol.PacketFormats;
import redundancy.Group;
import redundancy.ServerGroup;
import redundancy.RedundancyManager;
import encoding.StringUtils2;

public class TransitCommand extends ForwardingHandler 
{
	public final static int INCOMMAND_ID = 0x400;
    private final static Logger logger = Log.getLogger(TransitCommand.class);
    private final static String FMT_TRANSIT = "D12<srcId>S0<timeStamp>";

	public byte[] srcId;
	public String timeStamp;
	
	/**
	 * Builds outgoing transit packets; both send methods fill srcId from the same fixed hex
	 * string.
	 */
	PacketBuilder formatter = PacketFormats.createMatcher(FMT_TRANSIT);
	/** Parses the peer's reply to a transit, [cmd+1][rc] as handle sends it. */
	PacketBuilder responseMatcher = PacketFormats.createMatcher("R2<rc>");
	
    public TransitCommand()
    {
    	this((ConnectionHandler)null);
    }
    
    public TransitCommand(ConnectionHandler conn)
    {
    	super(FMT_TRANSIT, null, conn);
    	    	
        setValidationRequired(false);
    }

    @Override
    public Packet handle(PacketContext ctx)
    {	
		ResultCode rc = ResultCode.SUCCESS;
		Packet respon;
		
      	Group peerServer = (Group)ctx.getConnectedDevice();

        System.out.println(")_)_)_)_)_ "+peerServer.getId()+" IP : "+peerServer.getAddr().getHost());

      	RedundancyManager manager = ServerGroup.getInstance().findManagerByServer(peerServer);
      	
      	// Only a peer with a working manager is answered; for any other peer, nothing is sent
      	// back.
      	if(manager != null && manager.isWorking())
      	{
      		respon = this.createResponse(ctx, rc);
      		
      		try {
      			ctx.getConnection().send(respon);      			
      		} catch (IOException e) {
      			e.printStackTrace();
      		}
      		
      		if(peerServer != null)
      		{
          		System.out.println("SUCCESS TRANSIT )_)_)_)_)_ "+peerServer.getId()+" IP : "+peerServer.getAddr().getHost());      		
      			
        		// The timestamp from the incoming packet is passed as the event data.
        		peerServer.notifyEvent(20483, timeStamp);
      		}

      	}else
      	{
      		System.out.println(" NULL NULL )_)_)_)_)_ "+peerServer.getId()+" IP : "+peerServer.getAddr().getHost());
      	}
      	
        return null;
    }
    
    public ResultCode sendTransit(String timeStamp)
    {
		Packet packet = formatter.build(INCOMMAND_ID, new Object[]{StringUtils2.fromHexString("11112222"), timeStamp});

		if(packet != null)
		{
			return this.getResult(packet);
		}
		
		return ResultCode.FAIL;
    }
    
    /**
     * A null consumer falls back to the blocking sendTransit. Otherwise SUCCESS means only that
     * sendAsync accepted the packet, and any exception from it gives FAIL.
     */
    public ResultCode sendTransitAsync(String timeStamp, Consumer<Object> consumer)
    {
    	if(consumer == null)
    		return sendTransit(timeStamp);
    	
		Packet packet = formatter.build(INCOMMAND_ID, new Object[]{StringUtils2.fromHexString("11112222"), timeStamp});

		if(packet != null)
		{
			try{
	            getPeer().sendAsync(packet, new TransitResponseCallback(this, packet, consumer));

	            return ResultCode.SUCCESS;
	          }catch(Exception e) {}
		}
		
		return ResultCode.FAIL;
    }
}
