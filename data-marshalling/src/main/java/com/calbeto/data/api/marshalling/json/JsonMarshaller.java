/*
 * Marshals a Feed or a single Entry to JSON. A feed is written as a root object with namespaces,
 * type information, count fields, extensions and custom values, followed by an "entries" array
 * with one object per entry. Output passes through a BufferingOutputStream that is flushed after
 * each finished piece, so when a step fails only the unfinished piece is discarded. In that case
 * an ErrorEntry is appended to the entries array, the array and root object are closed, and a
 * MidStreamException is thrown. Static helpers skip a JSON value on a reader and read a bean
 * property.
 */
package com.calbeto.data.api.marshalling.json;

import com.calbeto.data.api.exception.MidStreamException;
import com.calbeto.data.api.marshalling.BufferingOutputStream;
import com.calbeto.data.api.marshalling.ErrorEntry;
import com.calbeto.data.api.marshalling.Marshaller;
import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.custom.FeedCustomValueAccess;
import com.calbeto.data.api.marshalling.custom.JsonCustomValueBinding;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.util.BeanPropertyUtils;
import com.calbeto.data.api.marshalling.json.stream.JsonElement;
import com.calbeto.data.api.marshalling.json.stream.JsonFormatException;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamReader;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamWriter;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamWriterImpl;
import com.calbeto.data.api.marshalling.namespace.CompositeNamespaceAggregator;
import com.calbeto.data.api.marshalling.namespace.Namespace;
import com.calbeto.data.api.marshalling.namespace.NamespaceAggregatorFactory;
import com.calbeto.data.api.objects.Entry;
import com.calbeto.data.api.objects.Feed;
import com.calbeto.module.exception.RuntimeServiceException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

/**
 * Marshals Objects to JSON
 */
public class JsonMarshaller extends AbstractJsonMarshaller implements Marshaller {
    /**
     * Feed-level counterpart of the entry custom value binding, shared by all instances.
     */
    protected static final JsonCustomValueBinding feedCustomValueBinding;

    static {
        feedCustomValueBinding = new JsonCustomValueBinding(new FeedCustomValueAccess());
    }

    @Override
    public void marshal(Object objectToMarshal, OutputStream outputStream, MarshallingContext marshallingContext) throws MarshallingException {
        // Delegates to the four-argument overload with DEFAULT_ENCODING.
        marshal(objectToMarshal, outputStream, marshallingContext, DEFAULT_ENCODING);
    }

    @Override
    public void marshal(Object objectToMarshal, OutputStream outputStream, MarshallingContext marshallingContext, String encoding) throws MarshallingException {
        try {
            if (objectToMarshal instanceof Feed) {
                marshalFeed((Feed) objectToMarshal, outputStream, marshallingContext, encoding);
            } else if (objectToMarshal instanceof Entry) {
                // A single entry is written without buffering, so it has no mid-stream error
                // recovery.
                JsonStreamWriter writer = new JsonStreamWriterImpl(outputStream, encoding);
                writer.setAllowControlCharacters(false);
                Entry entryToMarshal = (Entry) objectToMarshal;
                marshalEntry(null, entryToMarshal, writer, marshallingContext, getEntryNamespaces(entryToMarshal, marshallingContext, false));
            } else {
                // The IllegalArgumentException is not caught below and reaches the caller
                // unchanged; a null object throws a NullPointerException at getClass().
                throw new IllegalArgumentException(String.format("Cannot marshal class of type: %s.", objectToMarshal.getClass().getName()));
            }
        } catch (IOException e) {
            // Each checked failure is wrapped in a MarshallingException with a message naming the
            // stage that failed.
            throw new MarshallingException("Could not write to stream.", e);
        } catch (ExtensionDefinitionException e) {
            throw new MarshallingException(String.format("Error with JSON extension bindings for schema %s.", marshallingContext.getSchemaVersion()), e);
        } catch (JsonFormatException e) {
            throw new MarshallingException("Could not write namespaces.", e);
        }
    }

    private void marshalFeed(Feed feed, OutputStream outputStream, MarshallingContext marshallingContext, String encoding) throws MarshallingException, IOException, ExtensionDefinitionException, JsonFormatException {
        // flushBuffer commits everything written since the last call, and discardBuffer in the
        // catch drops it, so an entry that fails part way leaves no half-written object in the
        // output.
        BufferingOutputStream bufferingOutputStream = new BufferingOutputStream(outputStream);

        // entriesWritten ensures the array is opened and closed exactly once across try, catch and
        // finally; firstEntry tells the catch whether a comma must precede the error entry.
        boolean entriesWritten = false;
        boolean firstEntry = true;

        JsonStreamWriter writer = new JsonStreamWriterImpl(bufferingOutputStream, encoding);
        writer.setAllowControlCharacters(false);
        writer.startObject();
        writeNamespaces(getFeedNamespaces(feed, marshallingContext), writer);
        writeTypes(feed, writer, marshallingContext);
        writeCountFields(feed, writer);
        // The header is written before the try, so a failure up to this point propagates without
        // an error entry and without the closing brackets.
        bufferingOutputStream.flushBuffer();
        try {
            writeExtensions(feed, writer, marshallingContext);
            writeFeedCustomValues(feed, writer, marshallingContext);
            bufferingOutputStream.flushBuffer();
            List<Entry> entries = feed.getEntries();
            if (entries != null && entries.size() > 0) {
                writer.startArray("entries");
                bufferingOutputStream.flushBuffer();
                entriesWritten = true;
                for (Entry entry : entries) {
                    marshalEntry(null, entry, writer, marshallingContext, getEntryNamespaces(entry, marshallingContext, true));
                    bufferingOutputStream.flushBuffer();
                    // Cleared only once an entry has been fully written and flushed.
                    firstEntry = false;
                }
            }
        } catch (Throwable e) {
            // Clear the pending buffered output.
            bufferingOutputStream.discardBuffer();

            // Start the entries array, if it hasn't been started yet.
            if (!entriesWritten){
                // Opened here when the failure came before any entry, so the error entry always
                // sits inside "entries".
                writer.startArray("entries");
                bufferingOutputStream.flushBuffer();
                entriesWritten = true;
            }

            // The discarded entry may leave the writer expecting no separator, so reset it and
            // separate the error entry from a completed entry here.
            writer.reset();
            // Example: two entries are written and the third fails; its bytes are discarded, a
            // comma is written, and the error object follows the second entry.
            if(!firstEntry) {
                bufferingOutputStream.write(',');
            }

            // Construct an ErrorEntry to represent this error
            int responseCode = 500;
            // The response code comes from a RuntimeServiceException when that is the cause; for
            // any other Throwable it stays 500.
            if(e instanceof RuntimeServiceException) {
                responseCode = ((RuntimeServiceException) e).getResponseCode();
            }
            ErrorEntry errorEntry = new ErrorEntry(e, responseCode, null);
            // Marks this entry as an exception instead of a normal result.
            errorEntry.setIsException(true);

            // Marshal the error entry
            marshalErrorEntry(errorEntry, writer, marshallingContext);
            // The thrown exception carries the original cause and status 200; the finally block
            // closes the array and root object before it propagates.
            bufferingOutputStream.flushBuffer();

            // Signal we have a mid stream exception
            throw new MidStreamException(e, javax.servlet.http.HttpServletResponse.SC_OK);
        } finally {
            // If we've started the entries array, end it.
            if (entriesWritten){
                // Runs on success and on failure alike, closing the array only if it was opened.
                writer.endArray();
            }

            // End the feed root object
            writer.endObject();
            bufferingOutputStream.flushBuffer();
        }
    }

    private void writeFeedCustomValues(Feed feed, JsonStreamWriter writer, MarshallingContext marshallingContext) throws MarshallingException {
        feedCustomValueBinding.marshalFrom(feed, writer, marshallingContext);
    }

    private void writeTypes(Feed feed, JsonStreamWriter writer, MarshallingContext marshallingContext) throws MarshallingException, IOException {
        if (marshallingContext.isMarshalTypes()) {
            // Feed types are written with no field bindings, unlike entries.
            feedCustomValueBinding.marshalTypes(feed, null, writer);
        }
    }

    private void marshalErrorEntry(ErrorEntry errorEntry, JsonStreamWriter writer, MarshallingContext marshallingContext) throws MarshallingException, IOException, ExtensionDefinitionException {
        // The error entry carries only base fields and extensions: no namespaces, type information
        // or custom values.
        writer.startObject();
        writeBaseEntryFields(errorEntry, writer);
        writeExtensions(errorEntry, writer, marshallingContext);
        writer.endObject();
    }

    private Collection<Namespace> getFeedNamespaces(Feed feed, MarshallingContext marshallingContext) throws MarshallingException {
        CompositeNamespaceAggregator feedNamespaceAggregator = NamespaceAggregatorFactory.getJsonInstance().createFeedNamespaceAggregator(extensionProfile, marshallingContext, feed);
        return feedNamespaceAggregator.getNamespaces();
    }

    private void writeCountFields(Feed feed, JsonStreamWriter writer) throws IOException {
        Long totalResults = feed.getTotalResults();
        Long startIndex = feed.getStartIndex();
        Long pageSize = feed.getPageSize();
        Long entryCount = feed.getEntryCount();

        if (totalResults != null) {
            writer.writeNameValue("totalResults", totalResults);
        }
        if (startIndex != null) {
            writer.writeNameValue("startIndex", startIndex);
        }
        if (pageSize != null) {
            // The page size goes out under the key "itemsPerPage", not under its property name.
            writer.writeNameValue("itemsPerPage", pageSize);
        }
        if (entryCount != null) {
            writer.writeNameValue("entryCount", entryCount);
        }
    }

    /**
     * Consumes the rest of the value whose start element has already been read; for a scalar type
     * the value is complete and nothing is read. A stack holds the closing types still expected,
     * and the loop ends at the closing element that matches the original start or at the end of
     * the stream.
     */
    public static void skipElement(JsonStreamReader reader, JsonElement.Type type) throws MarshallingException {
        if (type == JsonElement.Type.ArrayStart || type == JsonElement.Type.ObjectStart) {
            Stack<JsonElement.Type> stack = new Stack<JsonElement.Type>();
            stack.push(type == JsonElement.Type.ArrayStart ? JsonElement.Type.ArrayEnd : JsonElement.Type.ObjectEnd);
            try {
                for (JsonElement element = reader.nextElement(); element != null; element = reader.nextElement()) {
                    // Example: starting from ObjectStart the stack is [ObjectEnd]; an ArrayStart
                    // pushes ArrayEnd, the matching ArrayEnd pops it, and the next ObjectEnd with
                    // one item left on the stack ends the loop.
                    if (element.type == stack.peek()) {
                        if (stack.size() == 1) {
                            break;
                        }
                        stack.pop();
                    }
                    if (element.type == JsonElement.Type.ArrayStart) {
                        stack.push(JsonElement.Type.ArrayEnd);
                    } else if (element.type == JsonElement.Type.ObjectStart) {
                        stack.push(JsonElement.Type.ObjectEnd);
                    }
                }
            } catch (Exception error) {
                // Any reader failure is wrapped in a MarshallingException with its message.
                throw new MarshallingException(error.getMessage(), error);
            }
        }
    }

    public static Object getField(Object parentObject, String fieldName) throws MarshallingException {
        try {
            // Reads a simple bean property by name; any failure, such as a missing property, is
            // wrapped in a MarshallingException.
            return BeanPropertyUtils.getSimpleProperty(parentObject, fieldName);
        } catch (Exception e) {
            throw new MarshallingException(e.getMessage(), e);
        }
    }
}
