/*
 * SSL connection that, when its idle time expires, first notifies the HTTP connection above the
 * decrypting endpoint and then runs SslConnection's own idle handling, so both layers see the
 * expiry.
 */
package com.obterel.KX.manager.webserver;

import javax.net.ssl.SSLEngine;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.nio.SslConnection;

public class IdleAwareSslConnection extends SslConnection {
    public IdleAwareSslConnection(SSLEngine engine, EndPoint endpoint) {
        super(engine, endpoint);
    }

    public void onIdleExpired(long idleForMs) {
        ((SslConnection.SslEndPoint) this._endp).getConnection().onIdleExpired(idleForMs);
        super.onIdleExpired(idleForMs);
    }
}
