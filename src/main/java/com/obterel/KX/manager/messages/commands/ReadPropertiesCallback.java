/*
 * Turns a decoded properties reply into a QueryParams and passes it to the caller's
 * PropertiesCallback.
 */
package com.obterel.KX.manager.messages.commands;

import app.manager.facade.QueryParams;
import protocol.ProtocolRecord;
import packet.ResponseCallback;

class ReadPropertiesCallback implements ResponseCallback {
    final PropertiesCallback callback;
    final ReadPropertiesCommand owner;

    ReadPropertiesCallback(ReadPropertiesCommand command, PropertiesCallback callback) {
        this.owner = command;
        this.callback = callback;
    }

    @Override
    public int onResponse(ProtocolRecord t) {
        // A null record or null properties text still calls the callback, with null; the return
        // value is always 0.
        QueryParams query = null;
        if (t != null) {
            PropertiesResponsePayload resp = (PropertiesResponsePayload) t;
            if (resp.properties != null)
                query = new QueryParams(resp.properties, false);
        }
        this.callback.onProperties(query);
        return 0;
    }
}
