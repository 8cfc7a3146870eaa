/*
 * Reads Atom XML from an input stream with a StAX reader and fills either a Feed or a single
 * Entry. For a feed, its child elements are bound in turn by the Atom feed binding, then by the
 * extension profile, then by the custom-value binding. At the first entry, the reader and stream
 * are handed to an EntryIterator stored on the feed, and parsing returns, so the stream stays open
 * while the caller iterates. The reader factory, the bindings and the error-entry namespace are
 * static, shared by all instances, and set up once in the static initializer. An error entry met
 * inside a feed is turned into a thrown server exception rather than returned.
 */
package com.calbeto.data.api.marshalling.atom;

import com.calbeto.data.api.exception.DataServiceExceptionFactory;
import com.calbeto.data.api.exception.InternalException;
import com.calbeto.data.api.marshalling.ErrorEntry;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.MarshallingUtils;
import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.Unmarshaller;
import com.calbeto.data.api.marshalling.custom.AtomCustomValueBinding;
import com.calbeto.data.api.marshalling.custom.DataObjectCustomValueAccess;
import com.calbeto.data.api.marshalling.custom.FeedCustomValueAccess;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.ExtensionProfile;
import com.calbeto.data.api.marshalling.extension.ExtensionProfileManager;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.extension.util.AtomUtils;
import com.calbeto.data.api.marshalling.namespace.Namespace;
import com.calbeto.data.api.marshalling.namespace.NamespaceConstants;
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
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class AtomUnmarshaller implements Unmarshaller {
    /**
     * One factory is shared by every call, and the static block configures it before any reader is
     * created.
     */
    private static XMLInputFactory readerFactory = XMLInputFactory.newInstance();
    private static AtomFeedBinding feedBinding;
    private static AtomEntryBinding entryBinding;
    private static ExtensionProfile extensionProfile;
    private static AtomCustomValueBinding dataObjectCustomValueUnmarshaller;
    private static AtomCustomValueBinding feedCustomValueUnmarshaller;
    /**
     * The one namespace that marks an entry as an error entry; isErrorEntry compares an entry's
     * first namespace declaration with it.
     */
    private static Namespace errorEntryNamespace;

    static {
        // Do not resolve DTDs or external entities in incoming payloads.
        readerFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        readerFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            feedBinding = new AtomFeedBinding();
            entryBinding = new AtomEntryBinding();
            extensionProfile = ExtensionProfileManager.getInstance().getExtensionProfile();
            dataObjectCustomValueUnmarshaller = new AtomCustomValueBinding(new DataObjectCustomValueAccess());
            feedCustomValueUnmarshaller = new AtomCustomValueBinding(new FeedCustomValueAccess());
        } catch (Exception exception) {
            // Any failure while building the bindings is wrapped unchecked, so loading of this
            // class fails rather than running with null bindings.
            throw new RuntimeException(exception);
        }
        List<Namespace> namespaces = extensionProfile.getNamespaces(ErrorEntry.class, PayloadForm.ATOM);
        // Exactly one namespace must be registered for ErrorEntry in Atom form, because
        // isErrorEntry checks against a single URI.
        if (namespaces.size() != 1) {
            throw new RuntimeException("The number of EntryError namespaces has changed.");
        }
        errorEntryNamespace = namespaces.get(0);
    }

    @Override
    public <F extends Feed<E>, E extends Entry> F unmarshalFeed(InputStream inputStream, Class<F> feedClass,
                                                                Class<E> entryClass, SchemaVersion schemaVersion) throws MarshallingException {
        return unmarshalFeed(inputStream, feedClass, entryClass, schemaVersion, DEFAULT_ENCODING);
    }

    @Override
    public <F extends Feed<E>, E extends Entry> F unmarshalFeed(InputStream inputStream, Class<F> feedClass,
                                                                Class<E> entryClass, SchemaVersion schemaVersion,
                                                                String encoding) throws MarshallingException {

        // The feed is created before the try block, so a failure to instantiate it reaches the
        // caller directly as a MarshallingException.
        F feed = createObjectToUnmarshal(feedClass);
        try {
            XMLStreamReader reader = readerFactory.createXMLStreamReader(inputStream, encoding);
            // On success the stream is either already closed, when the feed had no entries, or
            // owned by the feed's streaming iterator, so it must not be closed here.
            unmarshalList(reader, feed, entryClass, schemaVersion, inputStream);
        } catch (Exception xmlException) {
            // Any failure is caught here, including the RuntimeException an EntryIterator throws
            // when the first entry is an error entry or is malformed; that failure is rethrown
            // wrapped in a MarshallingException.
            closeAfterFailure(inputStream);
            throw new MarshallingException(xmlException);
        }

        return feed;
    }

    @Override
    public <E extends Entry> E unmarshalEntry(InputStream inputStream, Class<E> entryClass, SchemaVersion schemaVersion)
            throws MarshallingException {
        return unmarshalEntry(inputStream, entryClass, schemaVersion, DEFAULT_ENCODING);
    }

    @Override
    public <E extends Entry> E unmarshalEntry(InputStream inputStream, Class<E> entryClass, SchemaVersion schemaVersion,
                                              String encoding) throws MarshallingException {
        try {
            XMLStreamReader reader = readerFactory.createXMLStreamReader(inputStream, encoding);
            E entry = unmarshalSingleEntry(reader, entryClass, schemaVersion);
            // The stream is closed as soon as one entry is read, and anything after that entry is
            // never parsed.
            closeStream(reader, inputStream);
            return entry;
        } catch (Exception xmlException) {
            closeAfterFailure(inputStream);
            throw new MarshallingException(xmlException);
        }
    }

    /**
     * Reads one entry ahead: nextEntry holds the entry that next() will return, and null means the
     * feed is exhausted and the stream has already been closed.
     */
    private class EntryIterator<E extends Entry> implements CloseableIterator<E> {
        private final XMLStreamReader reader;
        private final Class<E> entryClass;
        private final SchemaVersion version;
        private final InputStream originalInput;
        /**
         * Guards closeStream, which can be reached from the end of readNextEntry, from close() and
         * from finalize(), so the reader and stream are closed at most once.
         */
        private boolean streamClosed = false;
        private E nextEntry;

        private EntryIterator(XMLStreamReader reader, Class<E> entryClass, SchemaVersion version, InputStream originalInput) {
            this.reader = reader;
            this.entryClass = entryClass;
            this.version = version;
            this.originalInput = originalInput;
            // The first entry is read while the reader is still on its start tag, so a failure in
            // that entry surfaces while the feed is being unmarshalled rather than on the first
            // call to next().
            this.nextEntry = readNextEntry();
        }

        @Override
        public boolean hasNext() {
            return nextEntry != null;
        }

        @Override
        public E next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            E entryToReturn = nextEntry;
            // The following entry is read before the current one is returned, so a parse failure
            // or error entry after entry N is thrown from the call that returns entry N.
            nextEntry = readNextEntry();
            return entryToReturn;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() {
            try {
                closeStream();
            } catch (Exception e) {
                throw new InternalException(e);
            }
        }

        /**
         * Expects the reader to be on a start tag, or on the feed's end tag once the entries run
         * out. Sibling elements that are not entries, including feed metadata placed after the
         * first entry, are skipped rather than bound.
         */
        private E readNextEntry() {
            try {
                QName qName = reader.isStartElement() ? reader.getName() : null;
                while (qName != null) {
                    if (isEntry(qName)) {
                        E entry = readEntry(reader, entryClass, version, true);
                        // Moves past whitespace to the next sibling start tag, or stops on the
                        // feed's end tag, so the next call starts from a known position.
                        advanceToNextStart(reader);
                        return entry;
                    } else {
                        MarshallingUtils.skipElement(reader);
                    }
                    qName = advanceToNextStart(reader);
                }
                // Steps past the feed's end tag before closing; afterwards hasNext() reports
                // false.
                advanceReader(reader);
                closeStream();
                return null;
            } catch (Throwable e) {
                try {
                    closeStream();
                } catch (Exception e2) {
                }
                throw new RuntimeException(e);
            }
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            // Closes the reader and stream if the caller never closed the iterator or read it to
            // the end.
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

    private <E extends Entry> E unmarshalSingleEntry(XMLStreamReader reader, Class<E> entryClass, SchemaVersion schemaVersion)
            throws MarshallingException, XMLStreamException, ExtensionDefinitionException {
        // Once positioned on the entry start tag, advanceToNextStart returns that tag's name
        // without moving, so the loop's first pass finds it; inFeed is false, so error entries are
        // read as ordinary entries here.
        advanceToStart(reader, NamespaceConstants.ATOM_URI, AtomConstants.ENTRY);
        QName qName;

        while ((qName = advanceToNextStart(reader))!= null) {
            if (isEntry(qName)) {
                return readEntry(reader, entryClass, schemaVersion, false);
            }
            MarshallingUtils.skipElement(reader);
        }
        throw new MarshallingException("No Atom item found, cannot marshal entry");
    }

    private <F extends Feed<E>, E extends Entry> void unmarshalList(XMLStreamReader reader, F feed,
                                                                   Class<E> entryClass, SchemaVersion schemaVersion, InputStream originalInput)
            throws MarshallingException, ExtensionDefinitionException, XMLStreamException, IOException {
        // Position on the feed start tag, then step one event past it, so the loop sees the feed's
        // children and not the feed itself.
        advanceToStart(reader, NamespaceConstants.ATOM_URI, AtomConstants.FEED);
        advanceReader(reader);

        QName qName;
        while ((qName = advanceToNextStart(reader))!= null) {
            // Order matters: core Atom feed elements are tried first, then the entry check, then
            // extensions, and anything left over is stored as a custom value.
            if (feedBinding.unmarshalTo(qName, feed, reader)) {
                continue;
            }

            if (isEntry(qName)) {
                // Elements after the first entry are handled only by the iterator, which skips any
                // that are not entries.
                EntryIterator<E> entryIterator = new EntryIterator<>(reader, entryClass, schemaVersion, originalInput);
                feed.setStreamingIterator(entryIterator);
                // The iterator now owns the reader and stream.
                return;
            }

            if (unmarshalExtension(reader, feed, qName, schemaVersion)) {
                continue;
            }

            unmarshalCustomElement(reader, feed);
        }
        // Reached only for a feed with no entries: steps past the feed end tag and closes both
        // reader and stream.
        advanceReader(reader);
        closeStream(reader, originalInput);
    }

    private <E extends Entry> E readEntry(XMLStreamReader reader, Class<E> entryClass,
                                          SchemaVersion schemaVersion, boolean inFeed)
            throws MarshallingException, ExtensionDefinitionException, XMLStreamException {
        Entry entry;
        // The error-entry check uses namespace declarations, so it must run while the reader is
        // still on the entry start tag, before advanceReader moves past it.
        if (inFeed && isErrorEntry(reader)) {
            entry = new ErrorEntry();
        } else {
            entry = createObjectToUnmarshal(entryClass);
        }

        // Step off the entry start tag so the loop below visits its children; the loop stops at
        // the entry end tag.
        advanceReader(reader);
        QName qName;
        while ((qName = advanceToNextStart(reader)) != null) {

            // Checks atom namespace first.
            if (entryBinding.unmarshalTo(qName, entry, reader)) {
                continue;
            }

            if (unmarshalExtension(reader, entry, qName, schemaVersion)) {
                continue;
            }

            unmarshalCustomElement(reader, entry);
        }

        // Steps past the entry end tag, so the caller continues from what follows the entry.
        advanceReader(reader);

        // If the entry that was just read is an error entry, throw the corresponding exception.
        if (inFeed && (entry instanceof ErrorEntry)) {
            // The error entry is read in full first, so its response code and other fields are
            // bound before they are passed to the exception factory.
            throw DataServiceExceptionFactory.createServerException((ErrorEntry) entry, ((ErrorEntry) entry).getResponseCode());
        }

        // Unchecked cast; an ErrorEntry is only created when inFeed is true, and that case throws
        // above, so what reaches here was created from entryClass.
        return (E) entry;
    }

    private void unmarshalCustomElement(XMLStreamReader xmlReader, Feed feed) throws MarshallingException {
        feedCustomValueUnmarshaller.unmarshalTo(feed, xmlReader);
    }

    /**
     * Overload chosen by the argument's static type: feeds use the feed custom-value binding,
     * entries use this one.
     */
    private <E extends Entry> void unmarshalCustomElement(XMLStreamReader xmlReader, E e) throws MarshallingException {
        if (e instanceof DataObject) {
            dataObjectCustomValueUnmarshaller.unmarshalTo(e, xmlReader);
        } else {
            // Entries that are not data objects, such as error entries, take no custom values; skip the element.
            MarshallingUtils.skipElement(xmlReader);
        }
    }

    /**
     * Looks up the extension binding for the given QName and, if one exists, binds the element of the reader to a
     * property on the object.
     *
     * @param object    object to unmarshal into
     * @param qName     qualified name of the element to bind
     * @param schemaVersion schema version to bind to
     * @return true if the extension field has been bound, false if no such field exists
     */
    private boolean unmarshalExtension(XMLStreamReader reader, Object object, QName qName,
                                       SchemaVersion schemaVersion) throws MarshallingException, ExtensionDefinitionException {
        // The binding is looked up by the object's runtime class, the element's namespace and
        // local name, the schema version, and the Atom form.
        FieldBinding extensionBinder = extensionProfile.getFieldBinding(object.getClass(),
                qName.getNamespaceURI(), qName.getLocalPart(), schemaVersion, PayloadForm.ATOM);
        if (extensionBinder == null) {
            return false;
        }
        extensionBinder.unmarshalTo(object, reader);
        return true;
    }

    private boolean isEntry(QName qName) {
        return NamespaceConstants.ATOM_URI.equals(qName.getNamespaceURI()) &&
                AtomConstants.ENTRY.equals(qName.getLocalPart());
    }

    private void advanceReader(XMLStreamReader reader) throws XMLStreamException {
        // Does nothing at the end of the stream, so calling it after the last event cannot throw.
        if (reader.hasNext()) {
            reader.next();
        }
    }

    private void advanceToStart(XMLStreamReader reader, String namespaceURI, String localPart)
            throws MarshallingException, XMLStreamException {
        // Counts nesting relative to where the search began. A match is accepted only at depth 0,
        // so, for example, an entry nested inside another element at depth 1 is passed over; an
        // end tag that takes the depth below 0 means the search has left its enclosing element.
        int tagDepth = 0;

        while(reader.hasNext()) {
            int event = reader.next();

            switch(event) {
                case XMLStreamReader.START_ELEMENT:
                    QName qName = reader.getName();
                    if (qName.getNamespaceURI().equals(namespaceURI) &&
                            qName.getLocalPart().equals(localPart) &&
                            tagDepth == 0) {
                        return;
                    }
                    tagDepth++;
                    break;
                case XMLStreamReader.END_ELEMENT:
                    tagDepth--;
                    if (tagDepth < 0) {
                        throw new MarshallingException(String.format("Could not find tag {%s}%s",
                                namespaceURI, localPart));
                    }
                    break;
                case XMLStreamReader.END_DOCUMENT:
                    throw new MarshallingException(String.format("Could not find tag {%s}%s",
                            namespaceURI, localPart));

            }
        }

        throw new MarshallingException(String.format("Could not find tag {%s}%s",
                namespaceURI, localPart));
    }

    /**
     * Advances the reader to the next start tag and returns its name. If the reader reaches an end tag
     * or cannot be advanced, null is returned. If the reader is already at a start tag, its name is
     * returned without advancing.
     * @param reader reader to advance
     * @return qualified name of the start tag, using the link's qualified name for atom links
     * @throws XMLStreamException
     */
    private QName advanceToNextStart(XMLStreamReader reader) throws XMLStreamException {

        // advance until you encounter a start or end tag
        while (reader.getEventType() != XMLStreamReader.START_ELEMENT) {

            // If encountered the end tag, return null (pretend as if hit the
            // end of current section)
            if (reader.getEventType() == XMLStreamReader.END_ELEMENT) {
                // The end tag is not consumed, so callers step past it with advanceReader once a
                // loop ends.
                return null;
            }

            // If reader can't be advanced, return null
            if (!reader.hasNext()) {
                return null;
            }

            reader.next();
        }

        // At this point, reader is at start tag.  Check if it is an atom link.
        // If so, switch to the alternate QName that has the correct namespace
        QName qName = reader.getName();
        if (AtomUtils.isAtomLink(qName)) {
            qName = AtomUtils.getLinkQualifiedName(reader);
            // An atom link whose resolved name has no namespace takes the default namespace in
            // scope on the current element.
            if (qName.getNamespaceURI().equals("")) {
                qName = new QName(reader.getNamespaceURI(""), qName.getLocalPart());
            }
        }

        // At this point, reader is at a start tag.
        return qName;
    }

    /**
     * Only checks the current event and never moves the reader.
     */
    public static void verifyStartTag(XMLStreamReader reader, String namespaceUri, String tagName)
            throws MarshallingException {
        if (reader.isStartElement()) {
            QName qName = reader.getName();
            if (qName.getNamespaceURI().equals(namespaceUri) && qName.getLocalPart().equals(tagName)) {
                return;
            }
        }
        throw new MarshallingException(String.format("Must be at start element with name {%s}%s",
                namespaceUri, tagName));
    }

    private <T> T createObjectToUnmarshal(Class<T> clazz) throws MarshallingException {
        try {
            // Class.newInstance needs an accessible no-argument constructor; any reflection
            // failure becomes a MarshallingException.
            return clazz.newInstance();
        } catch (Exception e) {
            throw new MarshallingException(e);
        }
    }

    /**
     * Unlike closeAfterFailure, errors from closing propagate to the caller.
     */
    private void closeStream(XMLStreamReader reader, InputStream inputStream) throws XMLStreamException, IOException {
        reader.close();
        inputStream.close();
    }

    /**
     * Closes the stream after a failed read. An error while closing is dropped, so that the
     * failure itself is reported.
     */
    private void closeAfterFailure(InputStream inputStream) {
        try {
            inputStream.close();
        } catch (IOException ignored) {
        }
    }

    private boolean isErrorEntry(XMLStreamReader reader) {
        // Only the first namespace declared on the current start tag is checked: for example, an
        // entry whose first declaration is the error namespace URI is an error entry, and an entry
        // that declares no namespaces is never one.
        if (reader.getNamespaceCount() == 0) {
            return false;
        }
        if (errorEntryNamespace.getUri().equals(reader.getNamespaceURI(0))) {
            return true;
        }
        return false;
    }
}
