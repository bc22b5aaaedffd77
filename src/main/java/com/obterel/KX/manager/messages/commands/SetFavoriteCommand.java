/*
 * Handles a favorite add or remove request for one target on behalf of a session. The 8-byte
 * target ID is turned into an ID string and passed to the SIF's addFavorite or removeFavorite. The
 * resulting code is then mapped to a reply. Two specific failures get numeric codes, and
 * everything else gets a plain result response.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;

import app.net.Packet;
import app.net.PacketContext;
import protocol.PacketHandler2;
import encoding.StringUtils2;

/**
 * The ATEN Protocol 0x030E
 */
public class SetFavoriteCommand extends PacketHandler2 {
    public static final int INCOMMAND_ID = 0x030E;

    public static final String FMT_CONNECT_SETFAVORITE = "S32<sessionId>I2<operate>D8<targetId>";
    public String sessionId;
    public short operate;
    public byte[] targetId;

    /**
     * Class constructor.
     */
    public SetFavoriteCommand() {
        super(FMT_CONNECT_SETFAVORITE);
    }

    @Override
    public Packet createResponse(PacketContext cntxt) {
        String id = StringUtils2.toIdString(targetId);

        // Call the SIF definition to change the favorite
        ResultCode res = ResultCode.SUCCESS;

        try
        {
            // Only operate == 1 adds. Every other value, including 0 and unexpected ones, removes.
            if(operate == 1)
            {
                res = getSIF().addFavorite(sessionId, "", id);
            }
            else
            {
                res = getSIF().removeFavorite(sessionId, "", id);
            }
        }
        catch(ManagerException e)
        {
            // A ManagerException is replied to with its own result code and skips the mapping
            // below.
            return createResponse(cntxt, e.getResultCode());
        }

        // EXCEED_LIMIT and NAME_DUPLICATES are replied to as codes 1 and 2 instead of as result
        // responses.
        if(res == ResultCode.EXCEED_LIMIT) {
            return createResponse(cntxt, 1);
        } else if (res == ResultCode.NAME_DUPLICATES) {
            return createResponse(cntxt, 2);
        }

        return createResponse(cntxt, res);
    }

}
