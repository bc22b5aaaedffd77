/*
 * Plain-text select-channel connector whose connections are CustomHttpConnection instances, which
 * gives HTTP requests the upload-progress parser.
 */
package com.obterel.KX.manager.webserver;

import java.nio.channels.SocketChannel;

import org.eclipse.jetty.io.AsyncEndPoint;
import org.eclipse.jetty.io.nio.AsyncConnection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;

public class PlainHttpConnector extends SelectChannelConnector {
    protected AsyncConnection newConnection(SocketChannel channel, AsyncEndPoint endPoint) {
        return new CustomHttpConnection(this, endPoint, getServer());
    }
}
