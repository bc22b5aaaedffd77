/*
 * Asks a device for all its properties by sending the name G_all under command 514, which equals
 * 0x202. The answer is decoded into PropertiesResponsePayload. The async variant passes the
 * decoded answer to a PropertiesCallback through ReadPropertiesCallback.
 */
package com.obterel.KX.manager.messages.commands;

import java.io.IOException;

import app.manager.facade.QueryParams;
import app.net.ConnectionHandler;
import protocol.DeviceHandler;

public class ReadPropertiesCommand extends DeviceHandler {
    public static final int CMD_READ_PROPERTIES_TX = 0x202;
    public static final int CMD_READ_PROPERTIES_RX = 0x202;

    private static final String FMT_NAME = "S0";
    private static final String FMT_PROPERTIES_RESP = "R2<rc>S0<properties>";

    public ReadPropertiesCommand(ConnectionHandler peer) {
        super(FMT_PROPERTIES_RESP, PropertiesResponsePayload.class, FMT_NAME);
        setPeer(peer);
    }

    public QueryParams getProperties() {
        // A null result from match gives null; otherwise the properties text is wrapped in a
        // QueryParams.
        PropertiesResponsePayload resp = requestProperties(514, "G_all");
        if (resp == null) {
            return null;
        }
        return new QueryParams(resp.properties, false);
    }

    public QueryParams getProperties(boolean async) {
        // Both branches pick 514, so the flag does not change the request.
        PropertiesResponsePayload resp = requestProperties(async ? 514 : 514, "G_all");
        if (resp == null) {
            return null;
        }
        return new QueryParams(resp.properties, false);
    }

    private PropertiesResponsePayload requestProperties(int cmd, String propName) {
        return (PropertiesResponsePayload) match(buildPacket(cmd, new Object[] { propName }));
    }

    public void getPropertiesAsync(boolean isRx, PropertiesCallback callback) throws IOException {
        send(buildPacket(isRx ? CMD_READ_PROPERTIES_RX : CMD_READ_PROPERTIES_TX, new Object[] { "G_all" }), new ReadPropertiesCallback(this, callback));
    }

    /**
     * Returns the properties text itself rather than a QueryParams, or null when no reply is
     * decoded.
     */
    public String getPropertiesString(String command) {
        PropertiesResponsePayload resp = requestProperties(514, "G_all");
        if (resp == null) {
            return null;
        }
        return resp.properties;
    }
}
