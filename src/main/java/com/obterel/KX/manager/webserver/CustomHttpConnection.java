/*
 * Jetty HTTP connection that uses UploadProgressHttpParser as its request parser, so requests read
 * on it can report multipart upload progress. Both connectors create it, and the parser casts the
 * endpoint's connection back to this type.
 */
package com.obterel.KX.manager.webserver;

import org.eclipse.jetty.http.HttpParser;
import org.eclipse.jetty.io.Buffers;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.nio.AsyncConnection;
import org.eclipse.jetty.server.AsyncHttpConnection;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;

public class CustomHttpConnection extends AsyncHttpConnection implements AsyncConnection {
    public CustomHttpConnection(Connector connector, EndPoint endpoint, Server server) {
        super(connector, endpoint, server);
    }

    protected HttpParser newHttpParser(Buffers requestBuffers, EndPoint endPoint, HttpParser.EventHandler requestHandler) {
        return new UploadProgressHttpParser(requestBuffers, endPoint, requestHandler);
    }
}
