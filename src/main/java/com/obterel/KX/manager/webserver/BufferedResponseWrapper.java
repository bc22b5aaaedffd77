/*
 * Captures a response body in memory. The writer and every output stream handed out all write into
 * one byte buffer, and nothing reaches the wrapped response until writeBufferedContentTo copies
 * the buffer over.
 */
package com.obterel.KX.manager.webserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

class BufferedResponseWrapper extends HttpServletResponseWrapper {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private PrintWriter writer = new PrintWriter(this.buffer);

    public BufferedResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    public ServletOutputStream getOutputStream() {
        return new BufferedServletOutputStream(this);
    }

    public PrintWriter getWriter() {
        return this.writer;
    }

    /**
     * Flushes the writer first, so that text written through getWriter is included in the returned
     * bytes.
     */
    public byte[] getBufferedContent() {
        this.writer.flush();
        return this.buffer.toByteArray();
    }

    public void writeBufferedContentTo(HttpServletResponse response) throws IOException {
        response.getOutputStream().write(getBufferedContent());
    }
}
