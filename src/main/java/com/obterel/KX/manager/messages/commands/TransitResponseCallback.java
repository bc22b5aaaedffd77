/*
 * Delivers a peer's transit reply to the caller's consumer. When getPriority runs with a packet,
 * it parses it with the owner's responseMatcher and passes the record to the consumer. On a
 * ProtocolException, or with no matcher set, it passes null instead. It returns 0 in every case.
 */
package com.obterel.KX.manager.messages.commands;

import java.util.function.Consumer;

import app.net.ExpiringTask;
import app.net.Packet;
import protocol.ProtocolException;
import protocol.ProtocolRecord;

class TransitResponseCallback extends ExpiringTask
{
	final TransitCommand owner;
	final Consumer consumer;

	TransitResponseCallback(TransitCommand owner, Packet cmd, Consumer callback)
	{
		super(cmd);
		
		this.owner = owner;
		this.consumer = callback;
	}
	
	@Override
    public int getPriority(Packet requestPkt)
    {
        ProtocolRecord result = null;
        
        try
        {
            if(owner.responseMatcher != null)
            {
              result = owner.responseMatcher.parse(requestPkt);
            }
        }catch(ProtocolException e)
        {
            e.printStackTrace();
            
            result = null;
        }

    	consumer.accept(result);
    	
        return 0;
    }
}
