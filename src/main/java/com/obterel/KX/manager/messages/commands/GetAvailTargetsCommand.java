/*
 * Answers a request for the caller's effective permission on one target. The handler takes the
 * session from the packet context and asks the authenticator for the permission of that session's
 * user on the hex form of targetId. It replies with a success code and the permission code.
 * Without a session or user id, it replies with the session-invalid code instead.
 */
package com.obterel.KX.manager.messages.commands;

import app.net.Packet;
import app.net.PacketContext;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.security.Perm;
import com.obterel.KX.manager.session.ManagedSession;
import protocol.PacketHandler2;
import encoding.StringUtils2;

public class GetAvailTargetsCommand extends PacketHandler2
{
    public final static int INCOMMAND_ID = 0x30A;
    public String sessionId;
    public byte[] txId;
	public byte[] targetId;
	
	public GetAvailTargetsCommand()
	{
		super(FMT_GET_AVAIL_TARGETS, FMT_GET_AVAIL_TARGETS_RESP);
	}
	
	@Override
	public Packet handle(PacketContext ctx)
	{	
		ManagedSession mumSession = ctx.getSession();
		
		if(mumSession != null)
		{
			String mumId = mumSession.getUserId();
			if(mumId != null)
			{
				Perm perm = ServerMain.getAuthenticator().getEffectivePerm(mumId, StringUtils2.toHexString(targetId));
				
				return getOutputMatcher().build(ctx.getResponseCmd(), new Object[]{ResultCode.SUCCESS.getValue(), perm.getCode()});				
			}
		}
		
		// This reply is built from the raw incoming packet plus the session-invalid code rather
		// than from the response format.
		return new Packet(ctx.getRawPacket(), ResultCode.SESSION_INVALID.getValue());
	}
    
    /**
     * The names in angle brackets match this class's public fields, and the response carries only
     * a result code and one permission value.
     */
    static public final String FMT_GET_AVAIL_TARGETS = "S32<sessionId>D8<txId>D8<targetId>";    
    static public final String FMT_GET_AVAIL_TARGETS_RESP = "R2<rc>D1<activePerm>";
}
