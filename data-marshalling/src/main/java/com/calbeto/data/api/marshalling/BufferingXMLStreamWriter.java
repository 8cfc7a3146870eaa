package com.calbeto.data.api.marshalling;

import java.io.IOException;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

public class BufferingXMLStreamWriter extends XMLStreamWriterDecorator {
    private final BufferingOutputStream output;

    public BufferingXMLStreamWriter(XMLOutputFactory writerFactory, BufferingOutputStream output, String encoding)
            throws XMLStreamException {
        super(writerFactory.createXMLStreamWriter(output, encoding));
        this.output = output;
    }

    public void flushBuffer() throws IOException, XMLStreamException {
        writer.flush();
        output.flushBuffer();
    }

    /**
     * Flushes pending output into the buffer and then drops it, so nothing written since the last
     * flushBuffer reaches the stream.
     */
    public void discardBuffer() throws XMLStreamException {
        // All elements must be flushed into the buffer.
        writer.flush();
        String buffer = output.getBuffer();
        output.discardBuffer();
        try {
            // If the output starts with a '>' then we will write one and flush the buffer.
            if (buffer.length() > 0 && buffer.charAt(0) == '>') {
                output.write('>');
                output.flushBuffer();
            }
        } catch (IOException e) {
            throw new XMLStreamException(e);
        }
    }
}
