/*
 * Adapts a Preview to JAX-RS StreamingOutput so its image bytes are written straight to the
 * response stream when the body is sent.
 */
package com.obterel.KX.manager.webservice;

import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.core.StreamingOutput;

import preview.Preview;

class PreviewStreamingOutput implements StreamingOutput {
    final Preview preview;
    PreviewStreamingOutput(Preview preview) {
        this.preview = preview;
    }

    @Override
    public void write(OutputStream output) throws IOException {
        preview.writeTo(output);
    }
}
