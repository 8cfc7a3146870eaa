/*
 * Writes a Feed or a single Entry as an RSS document onto an output stream through a buffering
 * StAX writer. A feed becomes one channel holding the feed's own fields, extension fields, custom
 * values and one item per entry. A lone entry becomes a channel with just that item. Items are
 * committed one at a time: the buffer is flushed before the first item and after each one, so a
 * failure inside an item drops only that item's partial markup and puts an error item in its
 * place. Closing steps run in finally blocks, so rss and the document are ended even after such a
 * failure.
 */
package com.calbeto.data.api.marshalling.rss;

import com.calbeto.data.api.exception.MidStreamException;
import com.calbeto.data.api.marshalling.BufferingOutputStream;
import com.calbeto.data.api.marshalling.BufferingXMLStreamWriter;
import com.calbeto.data.api.marshalling.ErrorEntry;
import com.calbeto.data.api.marshalling.Marshaller;
import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.custom.DataObjectCustomValueAccess;
import com.calbeto.data.api.marshalling.custom.FeedCustomValueAccess;
import com.calbeto.data.api.marshalling.custom.RSSCustomValueBinding;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.ExtensionProfile;
import com.calbeto.data.api.marshalling.extension.ExtensionProfileManager;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.namespace.CompositeNamespaceAggregator;
import com.calbeto.data.api.marshalling.namespace.Namespace;
import com.calbeto.data.api.marshalling.namespace.NamespaceAggregatorFactory;
import com.calbeto.data.api.objects.DataObject;
import com.calbeto.data.api.objects.Entry;
import com.calbeto.data.api.objects.Feed;
import com.calbeto.module.exception.RuntimeServiceException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Instances hold no fields of their own. Every call uses the static bindings and extension profile
 * set up once in the static block, so one instance can be reused across calls.
 */
public class RSSMarshaller implements Marshaller {

    private static final String XML_VERSION = "1.0";
    private static XMLOutputFactory writerFactory = XMLOutputFactory.newInstance();
    private static ExtensionProfile extensionProfile;
    private static ChannelBinding channelBinding;
    private static ItemBinding itemBinding;
    private static RSSCustomValueBinding dataObjectCustomValueMarshaller;
    private static RSSCustomValueBinding feedCustomValueMarshaller;

    static {
        // Any failure while loading the extension profile or building the bindings is rethrown
        // unchecked. The class then fails to initialise and no marshaller can be used.
        try {
            extensionProfile = ExtensionProfileManager.getInstance().getExtensionProfile();
            channelBinding = new ChannelBinding();
            itemBinding = new ItemBinding();

            dataObjectCustomValueMarshaller = new RSSCustomValueBinding(new DataObjectCustomValueAccess());
            feedCustomValueMarshaller = new RSSCustomValueBinding(new FeedCustomValueAccess());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public RSSMarshaller() {
    }

    @Override
    public void marshal(Object objectToMarshal, OutputStream outputStream, MarshallingContext context) throws MarshallingException {
        marshal(objectToMarshal, outputStream, context, DEFAULT_ENCODING);
    }

    @Override
    public void marshal(Object objectToMarshal, OutputStream outputStream, MarshallingContext context, String encoding) throws MarshallingException {
        try {
            // Every write goes through the buffering layer, so output reaches the caller's stream
            // only when flushBuffer is called. The same encoding is used for the writer and for
            // the XML declaration.
            BufferingXMLStreamWriter writer = new BufferingXMLStreamWriter(writerFactory, new BufferingOutputStream(outputStream), encoding);
            writer.writeStartDocument(encoding, XML_VERSION);
            // Feed is checked before Entry, so an object that is both is written as a feed.
            if (objectToMarshal instanceof Feed) {
                marshalFeed((Feed) objectToMarshal, writer, context);
            } else if (objectToMarshal instanceof Entry) {
                marshalEntry((Entry) objectToMarshal, writer, context);
            } else {
                throw new IllegalArgumentException("Cannot marshal class of type: " + objectToMarshal.getClass().getName());
            }
        } catch (XMLStreamException e) {
            // Only XMLStreamException and IOException are translated here; anything else thrown
            // below propagates unchanged.
            throw new MarshallingException("Could not write to XML stream.", e);
        } catch (IOException e) {
            throw new MarshallingException("Could not write to the output stream.", e);
        }
    }

    private void marshalEntry(Entry entry, BufferingXMLStreamWriter writer, MarshallingContext context) throws MarshallingException, XMLStreamException, IOException {
        try {
            startRSS(writer);
            // Namespaces come from the entry-only feed aggregator and are declared on the rss
            // element before channel opens, because StAX accepts namespace declarations only while
            // the start tag just written is still open.
            declareNamespaces(getEntryOnlyFeedNamespaces(entry, context), writer);
            writeChannel(entry, writer, context);
        } finally {
            // As for a feed, rss and the document are closed even after a failure, so an error
            // item written mid-stream ends up inside a complete document.
            endRSS(writer);
            writer.flushBuffer();
        }
    }

    private void marshalFeed(Feed feed, BufferingXMLStreamWriter writer, MarshallingContext context) throws MarshallingException, XMLStreamException, IOException {
        startRSS(writer);
        // The feed-wide namespaces are declared immediately after the rss start tag and its
        // version attribute, while that start tag is still open.
        declareNamespaces(getFeedNamespaces(feed, context), writer);
        try {
            writeChannel(feed, writer, context);
        } finally {
            endRSS(writer);
            // The final flush pushes the closing markup to the output, including everything
            // written after a mid-stream error item.
            writer.flushBuffer();
        }
    }

    private void startRSS(XMLStreamWriter writer) throws MarshallingException, XMLStreamException {
        // The version attribute must follow writeStartElement directly, and callers then declare
        // namespaces on this same element.
        writer.writeStartElement(RSSConstants.RSS_ELEMENT);
        writer.writeAttribute(RSSConstants.VERSION_ATTRIBUTE, RSSConstants.RSS_VERSION);
    }

    /**
     * Feed-level content is written before the items in a fixed order: channel binding fields,
     * extension fields, then custom values. The end tag in finally closes channel even when
     * writeItems throws, so the following endRSS closes rss rather than channel.
     */
    private void writeChannel(Feed feed, BufferingXMLStreamWriter writer, MarshallingContext context) throws MarshallingException, XMLStreamException, IOException {
        try {
            writer.writeStartElement(RSSConstants.CHANNEL_ELEMENT);
            channelBinding.marshalFrom(feed, writer, context);
            writeExtensions(feed, writer, context);
            writeCustomValues(feed, writer, context);
            writeItems(feed.getEntries(), writer, context);
        } finally {
            writer.writeEndElement();
        }
    }

    /**
     * A single entry gets a bare channel with no channel fields, extensions or custom values. The
     * entry is wrapped in a one-element list so that writeItems' per-item buffering and error
     * handling apply to it too.
     */
    private void writeChannel(Entry entry, BufferingXMLStreamWriter writer, MarshallingContext context) throws MarshallingException, XMLStreamException, IOException {
        writer.writeStartElement(RSSConstants.CHANNEL_ELEMENT);
        try {
            writeItems(Arrays.asList(entry), writer, context);
        } finally {
            writer.writeEndElement();
        }
    }

    private void writeItems(List<? extends Entry> entries, BufferingXMLStreamWriter writer, MarshallingContext context)
            throws MarshallingException, XMLStreamException, IOException {
        // A null list leaves the channel without items and skips the pre-flush.
        if (entries == null) {
            return;
        }
        // pre-flush the buffer so that only the stuff we care about gets buffered
        writer.flushBuffer();
        // Example with three entries where the second throws: the first item is already flushed
        // and stays, the partial second item is discarded, an error item takes its place, and the
        // third is never written.
        try {
            for (Entry entry : entries) {
                try {
                    writer.writeStartElement(RSSConstants.ITEM_ELEMENT);
                    declareNamespaces(getEntryNamespaces(entry, context), writer);
                    itemBinding.marshalFrom(entry, writer, context);
                    writeExtensions(entry, writer, context);
                    writeCustomValues(entry, writer, context);
                } finally {
                    // The end tag is written in finally, before the catch below runs. On a
                    // failure, that end tag lands in the buffer and is discarded along with the
                    // partial item.
                    writer.writeEndElement();
                }
                // Flushing after each complete item commits it, so a later failure cannot remove
                // it.
                writer.flushBuffer();
            }
        } catch (Throwable t) {
            writer.discardBuffer();
            // The error item carries 500 unless the failure is a RuntimeServiceException, whose
            // own response code is used instead.
            int responseCode = 500;
            if (t instanceof RuntimeServiceException) {
                responseCode = ((RuntimeServiceException) t).getResponseCode();
            }
            ErrorEntry errorEntry = new ErrorEntry(t, responseCode, null);
            writeErrorEntry(errorEntry, writer, context);
            writer.flushBuffer();
            // Earlier items have already been flushed, so the failure is rethrown carrying status
            // 200. The callers' finally blocks still end channel and rss around the error item.
            throw new MidStreamException(t, HttpServletResponse.SC_OK);
        }
    }

    /**
     * Writes no custom values.
     */
    private void writeErrorEntry(ErrorEntry entry, XMLStreamWriter writer, MarshallingContext context) throws MarshallingException, XMLStreamException {
        writer.writeStartElement(RSSConstants.ITEM_ELEMENT);
        // The namespaces the extension profile lists for ErrorEntry in RSS form are declared first
        // on the item's start tag. RSSUnmarshaller recognises an error item by the first namespace
        // declared there, so this order matters.
        declareNamespaces(extensionProfile.getNamespaces(entry.getClass(), PayloadForm.RSS), writer);
        itemBinding.marshalFrom(entry, writer, context);
        writeExtensions(entry, writer, context);
        writer.writeEndElement();
    }

    private void writeCustomValues(Feed feed, XMLStreamWriter writer, MarshallingContext context) throws MarshallingException {
        feedCustomValueMarshaller.marshalFrom(feed, writer, context);
    }

    private void writeCustomValues(Entry entry, XMLStreamWriter writer, MarshallingContext context) throws MarshallingException {
        // Only DataObject entries carry custom values; any other entry writes nothing here.
        if (!(entry instanceof DataObject)) {
            return;
        }
        dataObjectCustomValueMarshaller.marshalFrom(entry, writer, context);
    }

    private void writeExtensions(Object bean, XMLStreamWriter writer, MarshallingContext context) throws MarshallingException {
        try {
            // Bindings are looked up by the bean's runtime class and the context's schema version,
            // so a subclass may get a different set. A null list means there are no extension
            // fields.
            List<FieldBinding> extensionBindings = extensionProfile.getFieldBindings(
                    bean.getClass(), context.getSchemaVersion(), PayloadForm.RSS);

            if (extensionBindings != null) {
                for (FieldBinding extensionBinding : extensionBindings) {
                    extensionBinding.marshalFrom(bean, writer, context);
                }
            }
        } catch (ExtensionDefinitionException ede) {
            // The bean class and schema version are put in the message so a faulty extension
            // definition can be traced to the type being written.
            throw new MarshallingException(String.format("Could not get RSS extension bindings for class %s, schema %s"
                    , bean.getClass(), context.getSchemaVersion()), ede);
        }
    }

    private void endRSS(XMLStreamWriter writer) throws MarshallingException, XMLStreamException {
        // The first end tag closes rss; writeEndDocument then closes anything StAX still has open.
        writer.writeEndElement();
        writer.writeEndDocument();
    }

    private void declareNamespaces(Collection<Namespace> namespaces, XMLStreamWriter writer)
            throws MarshallingException, XMLStreamException {
        // Each namespace is bound in the writer's context with setPrefix, so later qualified
        // writes use that prefix, and is also emitted as an xmlns attribute on the open start tag.
        // This must run before any child or text is written to that element.
        for (Namespace namespace : namespaces) {
            writer.setPrefix(namespace.getPrefix(), namespace.getUri());
            writer.writeNamespace(namespace.getPrefix(), namespace.getUri());
        }
    }

    private Collection<Namespace> getFeedNamespaces(Feed feed, MarshallingContext context)
            throws MarshallingException {
        // The RSS aggregator combines the extension profile, the context and the feed to decide
        // which namespaces the whole document needs up front.
        CompositeNamespaceAggregator feedNamespaceAggregator = NamespaceAggregatorFactory.getRSSInstance().createFeedNamespaceAggregator(extensionProfile, context, feed);
        return feedNamespaceAggregator.getNamespaces();
    }

    private Collection<Namespace> getEntryOnlyFeedNamespaces(Entry entry, MarshallingContext context)
            throws MarshallingException {
        CompositeNamespaceAggregator entryOnlyFeedNamespaceAggregator = NamespaceAggregatorFactory.getRSSInstance().createEntryOnlyFeedNamespaceAggregator(extensionProfile, context, entry);
        return entryOnlyFeedNamespaceAggregator.getNamespaces();
    }

    private Collection<Namespace> getEntryNamespaces(Entry entry, MarshallingContext context)
            throws MarshallingException {
        // Namespaces declared per item, on that item's own start tag.
        CompositeNamespaceAggregator entryNamespaceAggregator = NamespaceAggregatorFactory.getRSSInstance().createEntryNamespaceAggregator(extensionProfile, context, entry, false);
        return entryNamespaceAggregator.getNamespaces();
    }
}
