/*
 * Handles a request to end the sessions of a list of receivers. Each 8-byte device ID is turned
 * into an ID string. The SIF's killRxSessions is then called with the caller's session ID, and its
 * ResultCode becomes the reply.
 */
package com.obterel.KX.manager.messages.commands;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import com.obterel.KX.manager.main.ResultCode;

import app.net.Packet;
import app.net.PacketContext;
import protocol.PacketHandler2;
import encoding.StringUtils2;

/**
 * The ATEN Protocol 0x0312 "Kill RX sessions"
 */
public class KillRxSessionsCommand extends PacketHandler2 {
    public static final int INCOMMAND_ID = 0x0312;
    private static final Logger LOG = Log.getLogger(KillRxSessionsCommand.class);

    public static final String FMT_KILL_RX_SESSIONS = "A0<devIds>[D8]S32<sessionId>";

    // Input
    public String sessionId;
    public byte[][] devIds;

    /**
     * Class constructor.
     */
    public KillRxSessionsCommand() {
        super(FMT_KILL_RX_SESSIONS);
    }

    @Override
    public Packet createResponse(PacketContext cntxt) {
        // prepare the list of device IDs
        int numIds = devIds.length;
        // One ID string per received ID, in the same order. An empty list sends an empty array to
        // the SIF.
        String[] ids = new String[numIds];
        for (int i = 0; i < numIds; i++) {
            ids[i] = StringUtils2.toIdString(devIds[i]);
        }

        // Call the SIF definition to kill the sessions
        ResultCode res = getSIF().killRxSessions(sessionId, ids);

        return createResponse(cntxt, res);
    }
}
