/*
 * Requests pin values by sending command 524 with no arguments. The reply is parsed with
 * FMT_PIN_VALUE, four reserved bytes and then an array of four-byte values, into PinValuePayload.
 */
package com.obterel.KX.manager.messages.commands;

import app.manager.facade.QueryParams;
import app.net.ConnectionHandler;
import protocol.DeviceHandler;

public class PinValueCommand extends DeviceHandler {
    private static final String FMT_PIN_NAME = "X4";
    private static final String FMT_PIN_VALUE = "X4A0<pinValue>[I4]";

    public PinValueCommand(ConnectionHandler peer) {
        super(FMT_PIN_VALUE, PinValuePayload.class, FMT_PIN_NAME);
        setPeer(peer);
    }

    public QueryParams getPinValue() {
        PropertiesResponsePayload resp = (PropertiesResponsePayload) match(buildPacket(524, new Object[0]));
        // Returns null when match yields nothing.
        if (resp == null) {
            return null;
        }
        return new QueryParams(resp.properties, false);
    }
}
