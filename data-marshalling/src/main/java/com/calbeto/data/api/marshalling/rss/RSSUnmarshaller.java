/*
 * Reads RSS documents back into Feed and Entry objects with a StAX stream reader. Feeds are read
 * lazily: channel children before the first item are bound into the feed at once, and from the
 * first item on an EntryIterator owns the reader and input stream and reads one item ahead of the
 * caller. A single entry comes from the first item of the channel, and the stream is closed
 * straight away. Each child element is offered in turn to the fixed channel or item binding, then
 * to an extension binding, then to custom-value handling. Inside a feed, an item carrying the
 * error-entry namespace becomes a thrown server exception.
 */
package com.calbeto.data.api.marshalling.rss;

import com.calbeto.data.api.exception.DataServiceExceptionFactory;
import com.calbeto.data.api.exception.InternalException;
import com.calbeto.data.api.marshalling.ErrorEntry;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.MarshallingUtils;
import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.Unmarshaller;
import com.calbeto.data.api.marshalling.custom.DataObjectCustomValueAccess;
import com.calbeto.data.api.marshalling.custom.FeedCustomValueAccess;
import com.calbeto.data.api.marshalling.custom.RSSCustomValueBinding;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.ExtensionProfile;
import com.calbeto.data.api.marshalling.extension.ExtensionProfileManager;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.namespace.Namespace;
import com.calbeto.data.api.objects.CloseableIterator;
import com.calbeto.data.api.objects.DataObject;
import com.calbeto.data.api.objects.Entry;
import com.calbeto.data.api.objects.Feed;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.NoSuchElementException;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * All instances share the static reader factory, bindings and error namespace set up once in the
 * static block.
 */
public class RSSUnmarshaller implements Unmarshaller {

    private static XMLInputFactory readerFactory = XMLInputFactory.newInstance();
    private static ExtensionProfile extensionProfile;
    private static ChannelBinding channelBinding;
    private static ItemBinding itemBinding;
    private static RSSCustomValueBinding dataObjectCustomValueUnmarshaller;
    private static RSSCustomValueBinding feedCustomValueUnmarshaller;
    /**
     * The single namespace the extension profile lists for ErrorEntry in RSS form; isErrorEntry
     * compares an item's first declared namespace with it.
     */
    private static Namespace errorEntryNamespace;

    static {
        // Any failure here is rethrown unchecked, which makes class initialisation fail.
        try {
            // never resolve external entities from incoming documents
            readerFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

            extensionProfile = ExtensionProfileManager.getInstance().getExtensionProfile();
            channelBinding = new ChannelBinding();
            itemBinding = new ItemBinding();

            dataObjectCustomValueUnmarshaller = new RSSCustomValueBinding(new DataObjectCustomValueAccess());
            feedCustomValueUnmarshaller = new RSSCustomValueBinding(new FeedCustomValueAccess());


        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The profile must list exactly one RSS namespace for ErrorEntry, because isErrorEntry
        // checks only one; any other count makes class initialisation fail.
        List<Namespace> namespaces = extensionProfile.getNamespaces(ErrorEntry.class, PayloadForm.RSS);
        if (namespaces.size() != 1) {
            throw new RuntimeException("The number of EntryError namespaces has changed.");
        }
        errorEntryNamespace = namespaces.get(0);
    }

    @Override
    public <F extends Feed<E>, E extends Entry> F unmarshalFeed(InputStream inputStream, Class<F> feedClass,
                                                                Class<E> entryClass, SchemaVersion schemaVersion)
            throws MarshallingException {
        return unmarshalFeed(inputStream, feedClass, entryClass, schemaVersion, DEFAULT_ENCODING);
    }

    public <F extends Feed<E>, E extends Entry> F unmarshalFeed(InputStream inputStream, Class<F> feedClass,
                                                                Class<E> entryClass, SchemaVersion schemaVersion, String encoding)
            throws MarshallingException {

        // The stream is closed here only on a failure before the items. If the channel holds items,
        // the stream is owned by the EntryIterator and stays open until it is exhausted, closed,
        // fails or is finalised.
        XMLStreamReader xmlReader = getXmlReader(inputStream, encoding);
        // Only a MarshallingException closes the stream here. On success the stream is either
        // owned by the new EntryIterator or was already closed by unmarshalList, for a channel
        // without items.
        try {
            F feedToUnmarshal = createObjectToUnmarshal(feedClass);
            unmarshalList(xmlReader, feedToUnmarshal, entryClass, schemaVersion, inputStream);
            return feedToUnmarshal;
        } catch (MarshallingException e) {
            closeStream(xmlReader, inputStream);
            throw e;
        }
    }

    @Override
    public <E extends Entry> E unmarshalEntry(InputStream inputStream, Class<E> entryClass, SchemaVersion version)
            throws MarshallingException {
        return unmarshalEntry(inputStream, entryClass, version, DEFAULT_ENCODING);
    }

    public <E extends Entry> E unmarshalEntry(InputStream inputStream, Class<E> entryClass, SchemaVersion version, String encoding)
            throws MarshallingException {

        XMLStreamReader xmlReader = getXmlReader(inputStream, encoding);
        E entryToUnmarshal;
        try {
            // The stream is closed whether or not an item was found, so the returned entry never
            // depends on it.
            entryToUnmarshal = unmarshalSingleEntry(xmlReader, entryClass, version);
        } finally {
            closeStream(xmlReader, inputStream);
        }
        return entryToUnmarshal;
    }

    private <E extends Entry> E unmarshalSingleEntry(XMLStreamReader reader, Class<E> entryClass, SchemaVersion version)
            throws MarshallingException {
        // advanceToStart requires rss to be the document's root and channel to be a direct child
        // of rss; a channel nested deeper is passed over.
        advanceToStart(reader, RSSConstants.NAMESPACE_URI, RSSConstants.RSS_ELEMENT);
        advanceToStart(reader, RSSConstants.NAMESPACE_URI, RSSConstants.CHANNEL_ELEMENT);
        // advance past the opening channel tag so that the next call to advanceToNextStart won't just return channel
        advanceReader(reader);
        QName tag;
        // Non-item children of channel are skipped, and only the first item is read, with inFeed
        // false. An error item is therefore returned as an ordinary instance of entryClass, and
        // any later items are ignored.
        while ((tag = advanceToNextStart(reader)) != null) {
            if (isItem(tag)) {
                return readItem(reader, entryClass, version, false);
            } else {
                MarshallingUtils.skipElement(reader);
            }
        }

        // Reached when advanceToNextStart meets the end of channel or the end of input.
        throw new MarshallingException("No rss item found, cannot marshal entry");
    }

    private <F extends Feed, E extends Entry> void unmarshalList(XMLStreamReader reader, F entryList,
                                                                 Class<E> entryClass,
                                                                 SchemaVersion version,
                                                                 final InputStream inputStream)
            throws MarshallingException {

        advanceToStart(reader, RSSConstants.NAMESPACE_URI, RSSConstants.RSS_ELEMENT);
        advanceToStart(reader, RSSConstants.NAMESPACE_URI, RSSConstants.CHANNEL_ELEMENT);

        // advance past the opening channel tag so that the next call to advanceToNextStart won't just return channel
        advanceReader(reader);


        QName tag;
        while ((tag = advanceToNextStart(reader)) != null) {
            // Channel children go first to the channel binding, then the item check, then
            // extension bindings, and anything still unclaimed goes to feed custom values. Each
            // branch must move the reader off the current start tag, or advanceToNextStart would
            // return the same tag again.
            if (!channelBinding.unmarshalTo(tag, entryList, reader)) {
                if (isItem(tag)) {
                    // we are now pointing at the first item tag
                    entryList.setStreamingIterator(new EntryIterator<E>(reader, entryClass, version, inputStream));
                    // Returning here leaves the reader and the input stream open and owned by the
                    // iterator. Channel children after the first item are skipped by the iterator
                    // rather than bound to the feed.
                    return;
                } else {
                    if (!unmarshalExtension(reader, entryList, tag, version)) {
                        unmarshalCustomElement(reader, entryList);
                    }
                }
            }
        }
        // Advance to `</channel>` tag
        advanceReader(reader);
        // Only reached for a channel with no items: the feed gets no streaming iterator, and the
        // stream is closed here.
        closeStream(reader, inputStream);
    }

    private <E extends Entry> E readItem(XMLStreamReader reader, Class<E> entryClass, SchemaVersion version, boolean inFeed)
            throws MarshallingException {
        // An error item is recognised only inside a feed, from the namespace declared on the
        // item's start tag. That check must happen before the reader moves past the tag.
        Entry entry = inFeed && isErrorEntry(reader) ? new ErrorEntry() : createObjectToUnmarshal(entryClass);
        // advance past opening tag so that subsequent call to next gets the first child,not the current element
        advanceReader(reader);

        QName tag;
        while ((tag = advanceToNextStart(reader)) != null) {
            // Item children follow the same order as channel children: item binding first, then
            // extensions, then custom values.
            if (!itemBinding.unmarshalTo(tag, entry, reader)) {
                if (!unmarshalExtension(reader, entry, tag, version)) {
                    unmarshalCustomElement(reader, entry);
                }
            }
        }
        // Advance to `</item>` tag.
        advanceReader(reader);

        // Example: if RSSMarshaller failed on the third entry, the third item read here is an
        // ErrorEntry. Instead of being returned, it throws a server exception carrying the
        // response code written into the error item.
        if (inFeed && entry instanceof ErrorEntry) {
            throw DataServiceExceptionFactory.createServerException(
                    (ErrorEntry) entry, ((ErrorEntry) entry).getResponseCode());
        } else {
            return (E) entry;
        }
    }

    private void unmarshalCustomElement(XMLStreamReader reader, Feed feed) throws MarshallingException {
        // Every channel child not claimed by the channel binding, the item check or an extension
        // ends up in the feed's custom values.
        feedCustomValueUnmarshaller.unmarshalTo(feed, reader);
    }

    private <E extends Entry> void unmarshalCustomElement(XMLStreamReader reader, E entry) throws MarshallingException {
        if (!(entry instanceof DataObject)) {
            // Entries that are not DataObject cannot hold custom values, so the element is skipped
            // to keep the reader moving forward.
            MarshallingUtils.skipElement(reader);
        } else {
            dataObjectCustomValueUnmarshaller.unmarshalTo(entry, reader);
        }
    }

    private boolean unmarshalExtension(XMLStreamReader reader, Object bean, QName xmlTag, SchemaVersion version)
            throws MarshallingException {

        FieldBinding binding = null;
        try {
            // The binding is chosen by the bean's runtime class, the tag's namespace URI and local
            // name, the schema version and the RSS form. A null binding means no extension claims
            // the tag, and the caller falls back to custom values.
            binding = extensionProfile.getFieldBinding(bean.getClass(),
                    xmlTag.getNamespaceURI(), xmlTag.getLocalPart(), version, PayloadForm.RSS);
        } catch (ExtensionDefinitionException ede) {
            throw new MarshallingException(String.format("Error unmarshalling tag %s", xmlTag), ede);
        }

        if (binding != null) {
            binding.unmarshalTo(bean, reader);
            return true;
        }
        return false;
    }

    private boolean isItem(QName xmlTag) {
        // Both the namespace URI and the local name must match; an item element in another
        // namespace is treated like any other child.
        return RSSConstants.NAMESPACE_URI.equals(xmlTag.getNamespaceURI()) && RSSConstants.ITEM_ELEMENT.equals(xmlTag.getLocalPart());
    }


    private void advanceReader(XMLStreamReader reader) throws MarshallingException {
        try {
            // Moves exactly one event, or does nothing once input is exhausted.
            if (reader.hasNext()) {
                reader.next();
            }
        } catch (XMLStreamException e) {
            throw new MarshallingException("Error unmarshalling rss", e);
        }
    }

    private void advanceToStart(XMLStreamReader reader, String namespace, String tagName) throws MarshallingException {
        int event;
        // parents tracks how deep the reader is below its starting point, so only a start tag at
        // depth zero can match. Example, starting on rss: in <rss><x><channel/></x><channel>, the
        // first channel is at depth 1 and ignored, and the second is returned.
        int parents = 0;
        try {
            while (reader.hasNext()) {
                event = reader.next();
                switch (event) {
                    case XMLStreamConstants.START_ELEMENT:
                        QName currentTag = reader.getName();
                        if (currentTag.getNamespaceURI().equals(namespace)
                                && currentTag.getLocalPart().equals(tagName)
                                && parents == 0) {
                            return;
                        }
                        parents++;
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        parents--;
                        // Depth below zero means the element enclosing the search has closed
                        // without a match.
                        if (parents < 0) {
                            throw new MarshallingException(String.format("Could not find tag {%s}%s", namespace, tagName));
                        }
                        break;
                    case XMLStreamConstants.END_DOCUMENT:
                        throw new MarshallingException(String.format("Could not find tag {%s}%s", namespace, tagName));
                }
            }
            throw new MarshallingException(String.format("Could not find tag {%s}%s", namespace, tagName));
        } catch (XMLStreamException e) {
            throw new MarshallingException(e);
        }
    }

    private QName advanceToNextStart(XMLStreamReader reader) throws MarshallingException {
        // If the reader already sits on a start tag, its name is returned without moving.
        // Otherwise the reader steps over text, comments and similar events. It returns null at an
        // end tag, which after fully consumed children is the end of the enclosing element, or
        // when input runs out.
        while (reader.getEventType() != XMLStreamConstants.START_ELEMENT) {
            try {
                if ((reader.getEventType() != XMLStreamConstants.END_ELEMENT) && reader.hasNext()) {
                    reader.next();
                } else {
                    return null;
                }
            } catch (XMLStreamException e) {
                throw new MarshallingException(e);
            }
        }
        return reader.getName();
    }

    private <T> T createObjectToUnmarshal(Class<T> objectClass) throws MarshallingException {
        try {
            // Requires an accessible no-argument constructor. Any reflection failure, or an
            // exception from the constructor, is wrapped.
            return objectClass.newInstance();
        } catch (Exception e) {
            throw new MarshallingException(e);
        }
    }

    private XMLStreamReader getXmlReader(InputStream inputStream, String encoding) throws MarshallingException {
        XMLStreamReader reader;
        try {
            // The caller's encoding is handed to the factory for decoding the stream.
            reader = readerFactory.createXMLStreamReader(inputStream, encoding);
        } catch (XMLStreamException e) {
            throw new MarshallingException("Error getting xml reader", e);
        }
        return reader;

    }

    private void closeStream(XMLStreamReader xmlReader, InputStream inputStream) throws MarshallingException {
        try {
            // XMLStreamReader.close does not close the underlying source, so the input stream is
            // closed separately after it.
            xmlReader.close();
            inputStream.close();
        } catch (Exception error) {
            throw new MarshallingException("Error closing input stream", error);
        }
    }

    private boolean isErrorEntry(XMLStreamReader reader) {
        // getNamespaceCount and getNamespaceURI(0) see only namespaces declared on the current
        // start tag, so the reader must still be on the item's start tag; the first declaration
        // there decides.
        if (reader.getNamespaceCount() == 0) {
            return false;
        }
        if (errorEntryNamespace.getUri().equals(reader.getNamespaceURI(0))) {
            // if we are on the entry error element, 
            // there will always be a single namespace, the errorEntryNamespace
            return true;
        }
        return false;
    }

    /**
     * Holds one entry of lookahead: the constructor reads the first item, and each next() returns
     * the held entry and then reads the following one. A failure in item n+1, including an error
     * item, therefore surfaces from the next() call that would have returned item n. It arrives
     * wrapped in RuntimeException, after the stream has been closed.
     */
    private class EntryIterator<E extends Entry> implements CloseableIterator<E> {

        private XMLStreamReader reader;
        private Class<E> entryType;
        private E nextEntry;
        private SchemaVersion version;
        private InputStream originalInput;
        /**
         * Set only after both closes succeed, so closeStream can be called again from close,
         * readNextEntry or finalize.
         */
        private boolean streamClosed = false;

        private EntryIterator(XMLStreamReader reader, Class<E> entryType, SchemaVersion version, InputStream originalInput) {
            this.reader = reader;
            this.entryType = entryType;
            this.version = version;
            this.originalInput = originalInput;
            // Reading eagerly means a failure in the first item is thrown out of the constructor,
            // and so out of unmarshalList, after readNextEntry has already closed the stream.
            nextEntry = readNextEntry();
        }


        @Override
        public boolean hasNext() {
            // A null lookahead means the channel is exhausted and the stream is already closed.
            return nextEntry != null;
        }

        @Override
        public E next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            E entryToReturn = nextEntry;
            nextEntry = readNextEntry();
            return entryToReturn;
        }

        @Override
        public void close() {
            try {
                closeStream();
            } catch (Exception closeError) {
                // close cannot declare checked exceptions, so close failures are wrapped in
                // InternalException.
                throw new InternalException(closeError);
            }
        }

        private E readNextEntry() {
            try {
                // After a previous item, the reader rests either on the next start tag or on the
                // end of channel. An end tag gives null, so the loop is skipped and reading
                // finishes.
                QName tag = reader.isStartElement() ? reader.getName() : null;
                // Note: on the first iteration we are already pointing at the tag we want
                while (tag != null) {
                    if (isItem(tag)) {
                        E entry = readItem(reader, entryType, version, true);
                        // current tag is now the </item> so push it forward
                        // and return so that we stop at the second <item> tag
                        advanceToNextStart(reader);
                        return entry;
                    } else {
                        // skip anything that is not an item so the loop always moves forward
                        MarshallingUtils.skipElement(reader);
                    }
                    tag = advanceToNextStart(reader);
                }
                // advance to `</channel>` tag
                advanceReader(reader);
                // On a normal finish the stream is closed as soon as the last item is consumed, so
                // a caller that iterates to the end needs no close call.
                closeStream();
                return null;
            } catch (Throwable error) {
                // The stream is closed on any failure, ignoring errors from the close itself so
                // that the original failure is the one rethrown. That failure is wrapped unchecked
                // because Iterator methods declare no checked exceptions.
                try {
                    closeStream();
                } catch (Exception ignore) {
                }
                throw new RuntimeException(error);
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            // Closes the stream of an iterator that was dropped before being exhausted or closed.
            closeStream();
        }

        private void closeStream() throws IOException, XMLStreamException {
            if (!streamClosed) {
                reader.close();
                originalInput.close();
                streamClosed = true;
            }
        }

    }

}
