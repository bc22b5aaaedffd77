/*
 * Servlet output stream that writes each byte into the owning wrapper's shared buffer, so stream
 * output and writer output end up together.
 */
package com.obterel.KX.manager.webserver;

import javax.servlet.ServletOutputStream;

class BufferedServletOutputStream extends ServletOutputStream {
    final BufferedResponseWrapper wrapper;

    BufferedServletOutputStream(BufferedResponseWrapper bufferedResponseWrapper) {
        this.wrapper = bufferedResponseWrapper;
    }

    public void write(int param) {
        this.wrapper.buffer.write(param);
    }
}
