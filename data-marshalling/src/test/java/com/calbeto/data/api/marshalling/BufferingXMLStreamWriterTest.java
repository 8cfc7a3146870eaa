/*
 * Checks that flushBuffer commits what has been written to the underlying stream and discardBuffer
 * drops everything since the last commit, whether that commit ended on a start tag or an end tag.
 */
package com.calbeto.data.api.marshalling;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import javax.xml.stream.XMLOutputFactory;

import org.junit.Test;

public class BufferingXMLStreamWriterTest {

    @Test
    public void committedPartsStayAndDiscardedPartsGo() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferingXMLStreamWriter writer = new BufferingXMLStreamWriter(XMLOutputFactory.newInstance(), new BufferingOutputStream(out), "UTF-8");
        writer.writeStartDocument("UTF-8", "1.0");
        writer.writeStartElement("feed");
        writer.flushBuffer();

        // Discarded right after the start tag was committed.
        writeEntry(writer, "lost");
        writer.discardBuffer();

        writeEntry(writer, "kept");
        writer.flushBuffer();
        // Discarded right after a committed end tag.
        writeEntry(writer, "lost");
        // A plain flush does not commit: the entry written before it is still dropped by the
        // following discard.
        writer.flush();
        writer.discardBuffer();

        writer.writeEndElement();
        writer.writeEndDocument();
        writer.flushBuffer();
        // Only the declaration, the start tag, the kept entry and the closing tag remain; both
        // lost entries are gone.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed><entry>kept</entry></feed>", out.toString("UTF-8"));
    }

    private static void writeEntry(BufferingXMLStreamWriter writer, String text) throws Exception {
        writer.writeStartElement("entry");
        writer.writeCharacters(text);
        writer.writeEndElement();
    }
}
