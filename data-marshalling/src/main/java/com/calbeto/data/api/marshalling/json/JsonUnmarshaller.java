/*
 * Reads a JSON feed or a single JSON entry from an input stream into feed and entry objects. For a
 * feed it walks the top-level object member by member. Paging counts go through static bindings,
 * and other members go to extension handling or a custom-value fallback. On reaching an "entries"
 * array it stops and gives the still-open reader to a lazy iterator set on the feed. That iterator
 * reads one entry ahead and closes the original stream when the array ends, when reading fails, or
 * when it is closed.
 */
package com.calbeto.data.api.marshalling.json;

import com.calbeto.data.api.exception.InternalException;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.Unmarshaller;
import com.calbeto.data.api.marshalling.custom.FeedCustomValueAccess;
import com.calbeto.data.api.marshalling.custom.JsonCustomValueBinding;
import com.calbeto.data.api.marshalling.extension.OverridableName;
import com.calbeto.data.api.marshalling.extension.binding.SimpleValueBinding;
import com.calbeto.data.api.marshalling.extension.handler.json.JsonSimpleValueHandler;
import com.calbeto.data.api.marshalling.json.stream.JsonElement;
import com.calbeto.data.api.marshalling.json.stream.JsonFormatException;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamReader;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamReaderImpl;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamWriter;
import com.calbeto.data.api.objects.CloseableIterator;
import com.calbeto.data.api.objects.Entry;
import com.calbeto.data.api.objects.Feed;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.NoSuchElementException;

public class JsonUnmarshaller extends AbstractJsonUnmarshaller implements Unmarshaller {
    // Feed bindings:
    private static final HashMap<String, SimpleValueBinding<JsonStreamReader, JsonStreamWriter>> feedBindings = new HashMap<String, SimpleValueBinding<JsonStreamReader, JsonStreamWriter>>();

    // Custom provider:
    protected static final JsonCustomValueBinding feedCustomValueBinding = new JsonCustomValueBinding(new FeedCustomValueAccess());

    static {
        feedBindings.put("totalResults",    new SimpleValueBinding<JsonStreamReader, JsonStreamWriter>("totalResults",    new JsonSimpleValueHandler(null, new OverridableName("totalResults"), longConverter)));
        feedBindings.put("startIndex",      new SimpleValueBinding<JsonStreamReader, JsonStreamWriter>("startIndex",      new JsonSimpleValueHandler(null, new OverridableName("startIndex"), longConverter)));
        // The JSON name "itemsPerPage" is bound to the feed property "pageSize", so the key and
        // the property name differ for this member only.
        feedBindings.put("itemsPerPage",    new SimpleValueBinding<JsonStreamReader, JsonStreamWriter>("pageSize",        new JsonSimpleValueHandler(null, new OverridableName("pageSize"), longConverter)));
        feedBindings.put("entryCount",      new SimpleValueBinding<JsonStreamReader, JsonStreamWriter>("entryCount",      new JsonSimpleValueHandler(null, new OverridableName("entryCount"), longConverter)));
    }

    @Override
    public <F extends Feed<E>, E extends Entry> F unmarshalFeed(InputStream in, Class<F> feedType, Class<E> entryType,
                                                                SchemaVersion schemaVersion) throws MarshallingException {
        return unmarshalFeed(in, feedType, entryType, schemaVersion, DEFAULT_ENCODING);
    }

    @Override
    public <F extends Feed<E>, E extends Entry> F unmarshalFeed(InputStream in, Class<F> feedType, Class<E> entryType,
                                                                SchemaVersion schemaVersion, String enc) throws MarshallingException {
        JsonStreamReader reader = new JsonStreamReaderImpl(in, enc);
        reader.setAllowControlCharacters(false);
        // The feed exists before parsing so that bindings can set values on it as each member is
        // read.
        F feed = createObject(feedType);
        try {
            JsonElement el = reader.nextElement();
            if (el.type == JsonElement.Type.ObjectStart) {
                el = reader.nextElement();
                // Ends at the object's closing element, or when the reader returns null at end of
                // input.
                while (el != null && el.type != JsonElement.Type.ObjectEnd) {
                    // Returning here leaves the stream open, because the iterator now owns it and
                    // closes it. Any feed members placed after the array are not read by this
                    // method.
                    if (el.type == JsonElement.Type.ArrayStart && "entries".equals(el.name)) {
                        EntryIterator iterator = new EntryIterator<E>(reader, entryType, schemaVersion, in);
                        feed.setStreamingIterator(iterator);
                        return feed;
                    } else if (el.prefix == null && feedBindings.keySet().contains(el.name)) {
                        feedBindings.get(el.name).unmarshalTo(feed, reader);
                    } else {
                        // The prefix is resolved to a namespace first; a false result from the
                        // extension handler hands the member to the custom-value binding.
                        if (!unmarshalExtension(reader, feed, reader.getNamespace(el.prefix), el.name, schemaVersion)) {
                            feedCustomValueBinding.unmarshalTo(feed, reader);
                        }
                    }
                    el = reader.nextElement();
                }
            } else {
                throw new JsonFormatException("There must be one and only one feed structure.");
            }
            // Reached only when no "entries" array appeared, so no streaming iterator is set on
            // the feed.
            closeStream(in);
            return feed;
        } catch (final Exception e) {
            closeStream(in);
            throw new MarshallingException(e.getMessage(), e);
        }
    }

    @Override
    public <E extends Entry> E unmarshalEntry(InputStream in, Class<E> entryType, SchemaVersion schemaVersion) throws MarshallingException {
        return unmarshalEntry(in, entryType, schemaVersion, DEFAULT_ENCODING);
    }

    @Override
    public <E extends Entry> E unmarshalEntry(InputStream in, Class<E> entryType, SchemaVersion schemaVersion, String enc) throws MarshallingException {
        JsonStreamReader reader = new JsonStreamReaderImpl(in, enc);
        reader.setAllowControlCharacters(false);
        try {
            JsonElement el = reader.nextElement();
            if (el.type != JsonElement.Type.ObjectStart) {
                throw new MarshallingException("Entry must be an object.");
            }
            return unmarshalSingleEntry(reader, entryType, schemaVersion, false);
        } catch (Exception e) {
            throw new MarshallingException(e.getMessage(), e);
        } finally {
            // Runs on success and on failure alike; a failed close thrown here replaces the
            // returned entry or the pending exception.
            closeStream(in);
        }
    }

    private void closeStream(InputStream in) throws MarshallingException {
        try {
            in.close();
        } catch (final IOException exception) {
            throw new MarshallingException(exception.getMessage(), exception);
        }
    }

    /**
     * Lazy iterator over the "entries" array that always holds the next entry already parsed, so
     * hasNext never touches the stream.
     */
    private class EntryIterator<E extends Entry> implements CloseableIterator<E> {
        private final JsonStreamReader reader;
        private final Class<E> entryClass;
        private final SchemaVersion schemaVersion;
        private final InputStream originalInput;

        /**
         * Makes closing idempotent across array end, read errors, close() and finalize.
         */
        private boolean streamClosed = false;
        private E nextEntry;

        private EntryIterator(JsonStreamReader reader, Class<E> entryClass, SchemaVersion schemaVersion, InputStream originalInput) {
            this.reader = reader;
            this.entryClass = entryClass;
            this.schemaVersion = schemaVersion;
            this.originalInput = originalInput;
            // The reader must sit just after the array start. For an empty array this first read
            // sees ArrayEnd and closes the stream, so hasNext is false at once; a read error here
            // propagates out of unmarshalFeed and is wrapped there.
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
            E current = nextEntry;
            // The following entry is parsed before the current one is returned. Example: with two
            // valid entries and a malformed third, the second next() call throws, and the second
            // entry is never handed out.
            nextEntry = readNextEntry();
            return current;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() {
            try {
                closeStream();
            } catch (final Exception e) {
                // close() declares no checked exception, so close failures are wrapped in the
                // unchecked InternalException.
                throw new InternalException(e);
            }
        }

        private E readNextEntry() {
            try {
                JsonElement nextEntryElement = reader.nextElement();
                // ArrayEnd and end of input both close the stream and yield null, which makes
                // hasNext false.
                if (nextEntryElement != null && nextEntryElement.type == JsonElement.Type.ArrayEnd) {
                    closeStream();
                    return null;
                }
                else if (nextEntryElement == null) {
                    closeStream();
                    return null;
                }
                else if (nextEntryElement.type != JsonElement.Type.ObjectStart) {
                    // A string, number or nested array inside "entries" is rejected here and
                    // reaches the catch below.
                    throw new MarshallingException("Only objects are allowed in 'entries' array.");
                }
                return unmarshalSingleEntry(reader, entryClass, schemaVersion, true);
            } catch (final Throwable e) {
                try {
                    closeStream();
                } catch (final IOException ignore) {
                }
                throw new RuntimeException(e);
            }
        }

        /**
         * The flag is set only after close succeeds, so a failed close can be tried again.
         */
        private void closeStream() throws IOException {
            if (!streamClosed) {
                originalInput.close();
                streamClosed = true;
            }
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            closeStream();
        }
    }
}
