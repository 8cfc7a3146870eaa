package com.calbeto.data.api.marshalling.atom;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;
import com.calbeto.data.api.marshalling.namespace.NamespaceConstants;
import com.calbeto.data.api.objects.Feed;

import java.net.URI;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The mapping for the ATOM feed object
 */
public class AtomFeedBinding extends AtomBaseObjectsBinding<Feed> {

    private static final String ID = "id";
    private static final String UPDATED = "updated";
    private static final String TITLE = "title";
    private static final String AUTHOR = "author";

    private static final String TOTAL_RESULTS = "totalResults";
    private static final String START_INDEX = "startIndex";
    private static final String ITEMS_PER_PAGE = "itemsPerPage";

    private static final String ENTRY_COUNT = "entryCount";


    /**
     * Insertion order is kept, so elements are written in the order they are registered in
     * initializeBindings: id, updated, title, author, then the OpenSearch fields, then entryCount.
     */
    private Map<QName, FieldBinding<XMLStreamReader,XMLStreamWriter>> bindings;

    public AtomFeedBinding() throws MarshallingException, ExtensionDefinitionException {
    	initializeBindings();
    }
    
    public void marshalFrom(Feed entryList, XMLStreamWriter writer, MarshallingContext context)
            throws MarshallingException, XMLStreamException {
        // Every registered binding is invoked, so the output order follows the map's registration
        // order.
        for (FieldBinding<XMLStreamReader,XMLStreamWriter> fieldBinding : bindings.values()) {
            fieldBinding.marshalFrom(entryList, writer, context);
        }
    }

    /**
     * Read an XML fragment into a Feed object. Returns false if no binding is
     * registered for the element the reader is positioned at.
     */
    public boolean unmarshalTo(QName elementName, Feed entryList, XMLStreamReader reader)
    throws MarshallingException {
    	
    	// The caller must position the reader on a START_ELEMENT. Any other event is a programming
    	// error, so it raises IllegalStateException rather than MarshallingException.
    	if (!reader.isStartElement()) {
    		throw new IllegalStateException("Reader must be at start element");
    	}
    	
    	// The lookup uses the full QName, so a matching local name in another namespace is not
    	// handled here. Returning false lets the caller try other bindings.
    	FieldBinding<XMLStreamReader,XMLStreamWriter> binding = bindings.get(reader.getName());
    	if (binding == null) {
    		return false;
    	}
    	binding.unmarshalTo(entryList, reader);
    	return true;
    }

    private void initializeBindings() throws MarshallingException, ExtensionDefinitionException {

        // Must stay a LinkedHashMap, because the marshalled element order depends on it.
        bindings = new LinkedHashMap<QName,FieldBinding<XMLStreamReader,XMLStreamWriter>>();

        // The ID binding is special, as we have to map to/from a URI object.
        bindings.put(new QName(NamespaceConstants.ATOM_URI, ID), new FeedIdBinding());

        // Set up binding for updated
        createAndRegisterBinding(bindings, createSimpleValue(UPDATED, Date.class), UPDATED);

        // Set up binding for title
        createAndRegisterBinding(bindings, createSimpleValue(TITLE, String.class), TITLE);

        // Set up binding for author
        bindings.put(new QName(NamespaceConstants.ATOM_URI, AUTHOR), new AtomAuthorBinding() {

            // The cast assumes only Feed objects reach this binding; any other type fails with
            // ClassCastException.
            @Override
            public String getAuthor(Object feed) {
                return ((Feed)feed).getAuthor();
            }

            @Override
            public void setAuthor(Object feed, String author) {
                ((Feed)feed).setAuthor(author);
            }

        });

        // Bind the total results field. The OpenSearch namespace URI will be associated with
        // this field.
        createAndRegisterBinding(bindings,
            createSimpleValue(TOTAL_RESULTS, NamespaceConstants.OPENSEARCH_URI, TOTAL_RESULTS, Long.class),
            NamespaceConstants.OPENSEARCH_URI, TOTAL_RESULTS);

        // Bind the page start field. The OpenSearch namespace URI will be associated with
        // this field.
        createAndRegisterBinding(bindings,
            createSimpleValue(START_INDEX, NamespaceConstants.OPENSEARCH_URI, START_INDEX, Long.class),
            NamespaceConstants.OPENSEARCH_URI, START_INDEX);

        // Bind the page size field. The OpenSearch namespace URI will again be associated with
        // this field.
        createAndRegisterBinding(bindings,
            createSimpleValue("pageSize", NamespaceConstants.OPENSEARCH_URI, ITEMS_PER_PAGE, Long.class),
            NamespaceConstants.OPENSEARCH_URI, ITEMS_PER_PAGE);

        // Entry count. Use our own custom namespace for this extension.
        createAndRegisterBinding(bindings,
            createSimpleValue(ENTRY_COUNT, NamespaceConstants.PL_LIST_URI, ENTRY_COUNT, Long.class),
            NamespaceConstants.PL_LIST_URI, ENTRY_COUNT);

    }

    /**
     * Special binding needed to handle the feed id field. This one is complicated by the fact
     * that the ATOM ID is backed by a URI object, and needs special treatment for marshalling.
     */
    private class FeedIdBinding implements FieldBinding<XMLStreamReader,XMLStreamWriter> {

    	public String getFieldName() {
    		return ID;
    	}

    	/**
    	 * No value handler is exposed, because the URI conversion is done inline in marshalFrom
    	 * and unmarshalTo.
    	 */
    	public FieldHandler<?,XMLStreamReader,XMLStreamWriter> getValueHandler() {
    		return null;
    	}

    	public void marshalFrom(Object feed, XMLStreamWriter writer, MarshallingContext context) throws MarshallingException {
    		// The feed's link URI is written as the Atom id. A null link writes no id element at
    		// all.
    		URI id = ((Feed)feed).getLink();
    		if (id == null) {
    			return; 
    		}
    		// The trimmed text is used only for the emptiness check. A whitespace-only id gives an
    		// empty id element, and anything else is written untrimmed.
    		String idString = id.toString();
    		if (idString != null) {
    			idString = idString.trim();
    		}
    		try {
    			writer.writeStartElement(NamespaceConstants.ATOM_URI, ID);
    			if (idString != null && idString.length() > 0) {
    				writer.writeCharacters(id.toString());
    			}

    			writer.writeEndElement();
    		} catch(XMLStreamException xse) {
    			// Wrapped so that callers see only MarshallingException, with the stream error
    			// kept as the cause.
    			throw new MarshallingException(xse.getMessage(), xse);
    		}
    	}

    	public void unmarshalTo(Object feed, XMLStreamReader reader) throws MarshallingException {
    		try {
    			AtomUnmarshaller.verifyStartTag(reader, NamespaceConstants.ATOM_URI, ID);
    			// The following will move the cursor to the end of the current element
    			((Feed)feed).setLink(new URI(reader.getElementText()));
    			// Advance the stream to the next event, and we're done here.
    			reader.next();
    		} catch(Exception e) {
    			// Any failure is reported as MarshallingException. This includes a wrong start
    			// tag, text that is not a valid URI (for example one containing a space), or a
    			// non-Feed object.
    			throw new MarshallingException(e);
    		}
    	}
    }

}
