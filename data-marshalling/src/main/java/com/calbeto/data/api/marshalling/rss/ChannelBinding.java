/*
 * Maps a Feed to and from the channel-level elements of an RSS document. The constructor fills one
 * insertion-ordered map from element QName to FieldBinding. marshalFrom walks that map and writes
 * every channel field in registration order. unmarshalTo uses the same map as a lookup for a
 * single start element and returns false for names it does not know. Title, link and description
 * are created without a namespace argument, followed by paging counts in the OpenSearch namespace
 * and an entry count in a separate list namespace.
 */
package com.calbeto.data.api.marshalling.rss;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.SimpleValue;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.namespace.NamespaceConstants;
import com.calbeto.data.api.objects.Feed;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class ChannelBinding extends RSSBaseObjectsBinding<Feed> {

    private static final SchemaVersion SCHEMA_VERSION = SchemaVersion.fromString("1.0");
    private static final String TITLE_ELEMENT = "title";
    private static final String LINK_ELEMENT = "link";
    private static final String DESCRIPTION_ELEMENT = "description";
    private static final String TOTAL_RESULTS_ELEMENT = "totalResults";
    private static final String START_INDEX_ELEMENT = "startIndex";
    private static final String ITEMS_PER_PAGE_ELEMENT = "itemsPerPage";
    private static final String ENTRY_COUNT_ELEMENT = "entryCount";

    /**
     * Feed field behind the itemsPerPage element, and the only registration here whose field name
     * and element name differ.
     */
    private static final String PAGE_SIZE_FIELD = "pageSize";

    /**
     * Filled once by initializeBindings. Its insertion order is the order marshalFrom writes
     * elements in, so reordering the registrations below changes the output.
     */
    private Map<QName, FieldBinding<XMLStreamReader,XMLStreamWriter>> feedBindings;

    public ChannelBinding() throws MarshallingException, ExtensionDefinitionException {
        initializeBindings();
    }

    /**
     * This and the next two overrides return the same RSS form, 1.0 schema version and RSS
     * namespace that RSSBaseObjectsBinding already returns.
     */
    @Override
    protected PayloadForm getPayloadForm() {
        return PayloadForm.RSS;
    }

    @Override
    protected SchemaVersion getSchemaVersion() {
        return SCHEMA_VERSION;
    }

    @Override
    protected String getDefaultNamespaceUri() {
        return RSSConstants.NAMESPACE_URI;
    }

    @Override
    public void marshalFrom(Feed feed, XMLStreamWriter xmlWriter, MarshallingContext context) throws MarshallingException {
        // Writes in map insertion order: title, link, description, totalResults, startIndex,
        // itemsPerPage, entryCount.
        for (FieldBinding fieldBinding : feedBindings.values()) {
            fieldBinding.marshalFrom(feed, xmlWriter, context);
        }
    }

    @Override
    public boolean unmarshalTo(QName qualifiedName, Feed entryList, XMLStreamReader xmlReader) throws MarshallingException {
        // Throws IllegalStateException unless the reader sits on a start element, and does so
        // before any lookup, so even unknown names need a correctly positioned reader.
        validateReaderPosition(xmlReader);
        FieldBinding binding = feedBindings.get(qualifiedName);
        // An unregistered QName returns false without moving the reader, which leaves the element
        // for the caller to handle.
        if (binding == null) {
            return false;
        }
        binding.unmarshalTo(entryList, xmlReader);
        return true;
    }

    private void validateReaderPosition(XMLStreamReader xmlReader) {
        if (!xmlReader.isStartElement()) {
            throw new IllegalStateException("Reader must be at start element");
        }
    }

    private void initializeBindings() throws MarshallingException, ExtensionDefinitionException {
        feedBindings = new LinkedHashMap<QName, FieldBinding<XMLStreamReader, XMLStreamWriter>>();

        SimpleValue title = createSimpleValue(TITLE_ELEMENT, String.class);
        createAndRegisterBinding(feedBindings, title, TITLE_ELEMENT);

        SimpleValue link = createSimpleValue(LINK_ELEMENT, URI.class);
        createAndRegisterBinding(feedBindings, link, LINK_ELEMENT);

        SimpleValue description = createSimpleValue(DESCRIPTION_ELEMENT, String.class);
        createAndRegisterBinding(feedBindings, description, DESCRIPTION_ELEMENT);

        // The OpenSearch paging fields are given an explicit namespace both when the value is
        // created and when it is registered.
        SimpleValue totalResults = createSimpleValue(TOTAL_RESULTS_ELEMENT, NamespaceConstants.OPENSEARCH_URI, TOTAL_RESULTS_ELEMENT, Long.class);
        createAndRegisterBinding(feedBindings, totalResults, NamespaceConstants.OPENSEARCH_URI, TOTAL_RESULTS_ELEMENT);

        SimpleValue startIndex = createSimpleValue(START_INDEX_ELEMENT, NamespaceConstants.OPENSEARCH_URI, START_INDEX_ELEMENT, Long.class);
        createAndRegisterBinding(feedBindings, startIndex, NamespaceConstants.OPENSEARCH_URI, START_INDEX_ELEMENT);

        SimpleValue pageSize = createSimpleValue(PAGE_SIZE_FIELD, NamespaceConstants.OPENSEARCH_URI, ITEMS_PER_PAGE_ELEMENT, Long.class);
        createAndRegisterBinding(feedBindings, pageSize, NamespaceConstants.OPENSEARCH_URI, ITEMS_PER_PAGE_ELEMENT);

        SimpleValue entryCount = createSimpleValue(ENTRY_COUNT_ELEMENT, NamespaceConstants.PL_LIST_URI, ENTRY_COUNT_ELEMENT, Long.class);
        createAndRegisterBinding(feedBindings, entryCount, NamespaceConstants.PL_LIST_URI, ENTRY_COUNT_ELEMENT);
    }
}
