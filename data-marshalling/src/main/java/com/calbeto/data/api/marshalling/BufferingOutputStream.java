package com.calbeto.data.api.marshalling;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Holds everything written to it in memory until flushBuffer commits it to the target stream, or
 * discardBuffer drops it. The feed marshallers commit their output piece by piece, so a failure
 * can throw away a partly written entry. flush() does not commit the buffer, because the stream
 * writers call it on their own.
 */
public class BufferingOutputStream extends OutputStream {

    private final OutputStream target;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public BufferingOutputStream(OutputStream target) {
        this.target = target;
    }

    @Override
    public void write(int b) {
        buffer.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        buffer.write(b, off, len);
    }

    /**
     * Leaves the buffer in place. Only what flushBuffer already committed is flushed.
     */
    @Override
    public void flush() throws IOException {
        target.flush();
    }

    /**
     * Writes everything held so far to the target stream and empties the buffer.
     */
    public void flushBuffer() throws IOException {
        buffer.writeTo(target);
        buffer.reset();
        target.flush();
    }

    /**
     * Drops everything written since the last flushBuffer.
     */
    public void discardBuffer() {
        buffer.reset();
    }

    /**
     * The bytes held so far, one char per byte, so ASCII markup reads as written.
     */
    public String getBuffer() {
        return new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
