/*
 * SSL select-channel connector that builds a CustomHttpConnection as the plain connection under
 * the SSL layer, so decrypted HTTPS requests also go through the upload-progress parser. TLS
 * settings come from the given SslContextFactory.
 */
package com.obterel.KX.manager.webserver;

import java.nio.channels.SocketChannel;

import org.eclipse.jetty.io.AsyncEndPoint;
import org.eclipse.jetty.io.nio.AsyncConnection;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class SslHttpConnector extends SslSelectChannelConnector {
    protected AsyncConnection newPlainConnection(SocketChannel channel, AsyncEndPoint endPoint) {
        return new CustomHttpConnection(this, endPoint, getServer());
    }

    public SslHttpConnector(SslContextFactory factory) {
        super(factory);
    }
}
