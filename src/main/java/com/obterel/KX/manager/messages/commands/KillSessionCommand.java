/*
 * Kills sessions on request from the connection's device. The names field is decoded as UTF-8 and
 * trimmed, and a ClientProxy device is first told to kill those names itself. If the registry has
 * a TX connection for the device, sessions are picked by username and killed only when a connected
 * RX carries their id. Every path answers with SUCCESS.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.session.ConnectedSourcesByTX;
import com.obterel.KX.manager.session.KxSessionManager;
import com.obterel.KX.manager.session.ManagedSession;

import app.net.ConnectedDevice;
import app.net.Packet;
import app.net.PacketContext;
import client.ClientProxy;
import protocol.PacketHandler2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

public class KillSessionCommand  extends PacketHandler2
{
	public final static int INCOMMAND_ID = 0x284;
    public final static String FMT_CLIENT_KILL_SESSION ="I4<reserved>V2<names>";        
   
    public int reserved;
    public byte[] names;
    
	public KillSessionCommand()
	{		
		super(FMT_CLIENT_KILL_SESSION);
		
		setValidationRequired(false);	
	}
	@Override
	public Packet handle(PacketContext ctx) 
	{
		ResultCode rc = ResultCode.SUCCESS;

		String sessnames = new String(names, StandardCharsets.UTF_8).trim();

		ConnectedSourcesByTX sourcesbytx = null;

		ArrayList<ManagedSession> ll = null;	

		ConnectedDevice txy = this.getConnection().getConnectedDevice();

		// With no connected device, or below with no TX connection, nothing is killed but the
		// reply is still success.
		if(txy == null)
			return createResponse(ctx, rc);

		if(txy instanceof ClientProxy)
		{
			((ClientProxy)txy).killSessions(sessnames);
		}

		sourcesbytx = ServerMain.getSessionRegistry().getTxConnection(txy.getId());
		if(sourcesbytx == null)
			return createResponse(ctx, rc);

		ll = findSessionsByNames(sessnames);
		
		RxDevice[] afs = sourcesbytx.getConnectedRxs();

		final KxSessionManager smm = ServerMain.getSessionManager();
		
		for(int i=0;i<afs.length;i++)
		{
			if(afs[i] == null)
				continue;
			String mm = afs[i].getSessionId();

			// A session that matches several RXs is passed to killSession once per match.
			for(ManagedSession session : ll)
			{
				if(session.getId().equals(mm))
				{
					smm.killSession(session);
				}
			}
		}
		
		return createResponse(ctx, rc);
	}
	
	/**
	 * Selects active sessions by username. "*" selects every active session; otherwise names are
	 * split on "/" and trimmed, so "a / b" selects the sessions of users a and b. The match is
	 * exact and case-sensitive.
	 */
	private ArrayList<ManagedSession> findSessionsByNames(String sessnames)
	{		
		boolean candestroyAll = false;		
		HashMap<String, String> mmm = new HashMap<String, String>();
		
		ArrayList<ManagedSession> ll = new ArrayList<ManagedSession>();
		
		if("*".equals(sessnames))
		{
			candestroyAll = true;
		}
		else
		{
			String[] snames = sessnames.split("/");
			
			if(snames.length < 1)
				return ll;

			for(String s:snames)
			{
				if(!mmm.containsKey(s.trim()))
					mmm.put(s.trim(), "");
			}
		}
		
		ManagedSession[] sessions = ServerMain.getSessionManager().getActiveSessions();

		for(ManagedSession session : sessions)
		{
			if(candestroyAll)
			{
				ll.add(session);
				continue;
			}
			else
			{
				if(mmm.containsKey(session.getUsername()))
				{
					ll.add(session);
				}
			}
		}
		
		return ll;
	}
}
