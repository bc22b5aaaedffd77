/*
 * HTTP parser that, while a multipart/form-data body is read, publishes UploadProgressEvent
 * messages. Each carries the X-Progress-ID parameter, the bytes received and the total length.
 * parseNext runs Jetty's parsing first and then reads the parser's content position and length.
 * reportUploadProgress limits how often events go out, and uploadComplete stops further reports
 * once the body is fully read.
 */
package com.obterel.KX.manager.webserver;

import com.obterel.KX.manager.main.ServiceLocator;

import app.event.UploadProgressEvent;

import java.io.IOException;

import org.eclipse.jetty.http.HttpParser;
import org.eclipse.jetty.io.Buffers;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.nio.SelectChannelEndPoint;
import org.eclipse.jetty.io.nio.SslConnection;
import org.eclipse.jetty.server.AsyncHttpConnection;
import org.eclipse.jetty.server.Request;

public class UploadProgressHttpParser extends HttpParser {
    private static final int MIN_UPDATE_INTERVAL_MS = 50;
    private CustomHttpConnection connection;
    private EndPoint endPoint;
    private long lastUpdateTime = 0;
    private boolean uploadComplete = false;

    public UploadProgressHttpParser(Buffers requestBuffers, EndPoint endPoint2, HttpParser.EventHandler requestHandler) {
        super(requestBuffers, endPoint2, requestHandler);
        this.endPoint = endPoint2;
    }

    /**
     * Looks the connection up once from the endpoint, plain or SSL, and caches it. For other
     * endpoint types it stays null, and no progress is reported.
     */
    public AsyncHttpConnection resolveConnection() {
        if (this.connection == null) {
            if (this.endPoint instanceof SelectChannelEndPoint) {
                this.connection = (CustomHttpConnection) ((SelectChannelEndPoint) this.endPoint).getConnection();
            } else if (this.endPoint instanceof SslConnection.SslEndPoint) {
                this.connection = (CustomHttpConnection) ((SslConnection.SslEndPoint) this.endPoint).getConnection();
            }
        }
        return this.connection;
    }

    public int parseNext() throws IOException {
        int oldState = this._state;
        if (this._state != 0) {
            this.uploadComplete = false;
        }
        int return_code = super.parseNext();
        if (resolveConnection() == null || this.uploadComplete || return_code != 1 || (this._state != 2 && oldState != 2)) {
            return return_code;
        }
        Request request = this.connection.getRequest();
        String contentType = request.getContentType();
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            String uploadId = request.getParameter("X-Progress-ID");
            if (uploadId == null) {
                return return_code;
            }
            // Completion needs exact equality, such as position 1048576 of length 1048576, and
            // that final report goes out whatever the time since the last one.
            if (this._contentPosition == this._contentLength) {
                this.uploadComplete = true;
            }
            reportUploadProgress(uploadId, this._contentPosition, this._contentLength, this.uploadComplete);
        }
        return return_code;
    }

    /**
     * Sends an event for a report at 0 bytes, for completion, or when more than 50 ms have passed
     * since the last event sent. After a send at t=0, a call at t=30 is dropped and one at t=60 is
     * sent, since 60 > 50.
     */
    private void reportUploadProgress(String uploadId, long completedBytes, long totalBytes, boolean uploadComplete2) {
        long now = System.currentTimeMillis();
        if (completedBytes == 0 || uploadComplete2 || now - this.lastUpdateTime > MIN_UPDATE_INTERVAL_MS) {
            ServiceLocator.getMessageBus().enqueueUnlogged(new UploadProgressEvent(uploadId, completedBytes, totalBytes, uploadComplete2));
            this.lastUpdateTime = now;
        }
    }
}
