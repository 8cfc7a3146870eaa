/*
 * Writes Feed and Entry objects as Atom XML to an output stream, picking the path by the object's
 * runtime type in marshal. A feed goes through a buffering writer: the header and namespace
 * declarations are flushed first, then the feed's own fields, extensions and custom values, then
 * each entry, with a flushBuffer after each unit. If anything fails after the header,
 * discardBuffer is called, an error entry is written in its place and a MidStreamException is
 * thrown. A standalone entry is written straight to the stream. All bindings and the extension
 * profile are static and shared, built once when the class loads.
 */
package com.calbeto.data.api.marshalling.atom;

import com.calbeto.data.api.exception.MidStreamException;
import com.calbeto.data.api.marshalling.BufferingOutputStream;
import com.calbeto.data.api.marshalling.BufferingXMLStreamWriter;
import com.calbeto.data.api.marshalling.ErrorEntry;
import com.calbeto.data.api.marshalling.Marshaller;
import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.custom.AtomCustomValueBinding;
import com.calbeto.data.api.marshalling.custom.DataObjectCustomValueAccess;
import com.calbeto.data.api.marshalling.custom.FeedCustomValueAccess;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.ExtensionProfile;
import com.calbeto.data.api.marshalling.extension.ExtensionProfileManager;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.namespace.CompositeNamespaceAggregator;
import com.calbeto.data.api.marshalling.namespace.Namespace;
import com.calbeto.data.api.marshalling.namespace.NamespaceAggregatorFactory;
import com.calbeto.data.api.marshalling.namespace.NamespaceConstants;
import com.calbeto.data.api.objects.DataObject;
import com.calbeto.data.api.objects.Entry;
import com.calbeto.data.api.objects.Feed;
import com.calbeto.module.exception.RuntimeServiceException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Class for marshalling data objects to ATOM XML.
 */
public class AtomMarshaller implements Marshaller {

    /**
     * Version written in the XML declaration of both feeds and standalone entries.
     */
    private static final String XML_VERSION = "1.0";
    // Factory for creating XML writers
    private static XMLOutputFactory writerFactory = XMLOutputFactory.newInstance();

    /**
     * Set once by the static initializer and then only read, so every call shares the same
     * instances.
     */
    private static AtomFeedBinding feedBinding;
    private static AtomEntryBinding entryBinding;
    private static ExtensionProfile extensionProfile;
    private static AtomCustomValueBinding dataObjectCustomValueMarshaller;
    private static AtomCustomValueBinding feedCustomValueMarshaller;


    static  {
        // Any failure while building the bindings or loading the extension profile is rethrown
        // unchecked, so class initialization fails and the marshaller cannot be used.
        try {
            feedBinding = new AtomFeedBinding();
            entryBinding = new AtomEntryBinding();
            extensionProfile = ExtensionProfileManager.getInstance().getExtensionProfile();
            dataObjectCustomValueMarshaller = new AtomCustomValueBinding(new DataObjectCustomValueAccess());
            feedCustomValueMarshaller = new AtomCustomValueBinding(new FeedCustomValueAccess());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void marshal(Object obj, OutputStream output, MarshallingContext marshalContext) throws MarshallingException {
    	// Uses the default encoding constant for both the XML declaration and the writer.
    	marshal(obj, output, marshalContext, DEFAULT_ENCODING);
    }
    
	public void marshal(Object object, OutputStream output, MarshallingContext context, String encoding) throws MarshallingException {
    	try {            
            
            if (object instanceof Feed) {
            	marshalFeed((Feed)object, output, encoding, context);
            } else if (object instanceof Entry) {
            	marshalEntry((Entry)object, output, encoding, context);
            } else {
                // A null object matches neither branch, so getClass throws NullPointerException
                // here instead of this message.
                throw new IllegalArgumentException("Cannot marshal class of type: " + object.getClass().getName());
            }
        } catch (IOException e) {
            throw new MarshallingException("Could not write to the output stream.", e);
        } catch (XMLStreamException xmle) {
        	throw new MarshallingException("Could not write to XML stream.", xmle);
        } catch (ExtensionDefinitionException ede) {
        	// The schema version is added to the message because the extension bindings are looked
        	// up per schema version.
        	String msg = String.format("Error with ATOM extension bindings for schema %s", context.getSchemaVersion());
        	throw new MarshallingException(msg, ede);
        }
    }
    
	@SuppressWarnings("unchecked")
	private void marshalFeed(Feed<? extends Entry> feed, OutputStream output, String encoding,
            MarshallingContext context) throws MarshallingException, XMLStreamException, ExtensionDefinitionException, IOException {
		
		// Output passes through a BufferingOutputStream, so the writer can hold back output
		// between flushBuffer calls.
		BufferingXMLStreamWriter writer = new BufferingXMLStreamWriter(writerFactory, new BufferingOutputStream(output), encoding);
		
		writer.writeStartDocument(encoding, XML_VERSION);
		writer.writeStartElement(AtomConstants.FEED);
		writer.setDefaultNamespace(NamespaceConstants.ATOM_URI);
		declareNamespaces(getFeedNamespaces(context, feed), writer);
		// Flushes the XML declaration, the opening feed tag and its namespace declarations before
		// any feed data, so a later failure never discards them.
		writer.flushBuffer();
		
        try {
        	feedBinding.marshalFrom(feed, writer, context);
        	writeExtensions(feed, writer, context);
            writeCustomValues(feed, writer, context);
            writer.flushBuffer();
            
            // A null entry list writes a feed with no entries. Each entry is flushed on its own,
            // so a failure inside one entry can only affect output written since the previous
            // entry.
            List<? extends Entry> entries = feed.getEntries();
            if(null != entries) {
            	for(Entry entry : entries) {
            		writeEntry(entry, writer, context);
            		writer.flushBuffer();
            	}
            }
        } catch(Throwable t) {
        	// Discards the buffered output before the error entry is written, so the error entry
        	// follows the last flushed unit.
        	writer.discardBuffer();
        	// Defaults to 500 unless the failure is a RuntimeServiceException, which supplies its
        	// own response code.
        	int responseCode = 500;
        	if(t instanceof RuntimeServiceException) {
        		responseCode = ((RuntimeServiceException)t).getResponseCode();
        	}
        	
        	ErrorEntry errorEntry = new ErrorEntry(t, responseCode, null);
            writeErrorEntry(errorEntry, writer, context);
            writer.flushBuffer();
        	// The real code travels inside the error entry. The thrown exception carries SC_OK,
        	// and the finally block still closes the feed before it propagates.
        	throw new MidStreamException(t, HttpServletResponse.SC_OK);
        } finally {
        	// Runs on success and on failure, so the closing feed tag and end of document are
        	// always attempted after the error entry.
        	writer.writeEndElement();
        	writer.writeEndDocument();
        	writer.flushBuffer();
        }
	}

	/**
	 * Unlike feeds, a standalone entry is written unbuffered, so a failure leaves partial output
	 * in the stream. The writer is flushed at the end, since it may hold output back.
	 */
	private void marshalEntry(Entry entry, OutputStream output, String encoding, MarshallingContext context) throws  MarshallingException, XMLStreamException, ExtensionDefinitionException {
		XMLStreamWriter writer = writerFactory.createXMLStreamWriter(output, encoding);
        
        writer.writeStartDocument(encoding, XML_VERSION);
        // The XML declaration is written to the raw writer first. Everything from the entry
        // element on goes through the Atom entry wrapper, which is told whether the context is a
        // valid feed.
        writer = new AtomEntryStreamWriter(writer, context.isValidFeed());
        writer.writeStartElement(AtomConstants.ENTRY);
        writer.setDefaultNamespace(NamespaceConstants.ATOM_URI);
        // Passes false, unlike writeEntry, to tell the aggregator this entry stands alone rather
        // than inside a feed.
        declareNamespaces(getEntryNamespaces(context, entry, false), writer);

        entryBinding.marshalFrom(entry, writer, context);
        writeExtensions(entry, writer, context);
        writeCustomValues(entry, writer, context);
        
        writer.writeEndElement();
        writer.writeEndDocument();
        // flush pushes out anything the writer may still hold, since no buffering writer manages
        // output here.
        writer.flush();
	}
    
    private void writeEntry(Entry entry, XMLStreamWriter writer, MarshallingContext context) throws MarshallingException, XMLStreamException, ExtensionDefinitionException {

        // Reassigning the parameter wraps only this local reference. The caller keeps its own
        // writer and calls flushBuffer on it.
        writer = new AtomEntryStreamWriter(writer, context.isValidFeed());
        writer.writeStartElement(AtomConstants.ENTRY);
        try {
        	declareNamespaces(getEntryNamespaces(context, entry, true), writer);
        	entryBinding.marshalFrom(entry, writer, context);
            writeExtensions(entry, writer, context);
            writeCustomValues(entry, writer, context);
        } finally {
        	// Closes the entry element even if a binding throws. The error entry written by
        	// marshalFeed then becomes a sibling instead of a child of the failed entry.
        	writer.writeEndElement();
        }
    }

    private void writeErrorEntry(ErrorEntry entry, XMLStreamWriter writer, MarshallingContext context) throws MarshallingException, XMLStreamException, ExtensionDefinitionException {
        writer = new AtomEntryStreamWriter(writer, context.isValidFeed());
        writer.writeStartElement(AtomConstants.ENTRY);
        // Namespaces come straight from the extension profile for the ErrorEntry class rather than
        // from the entry aggregator. No custom values are written for error entries.
        declareNamespaces(extensionProfile.getNamespaces(entry.getClass(), PayloadForm.ATOM), writer);
        entryBinding.marshalFrom(entry, writer, context);
        writeExtensions(entry, writer, context);
        writer.writeEndElement();
    }

    
    // Write out any extension data
    
	private void writeExtensions(Object object, XMLStreamWriter writer, MarshallingContext context) throws MarshallingException, ExtensionDefinitionException {
        // Serialize it
        List<FieldBinding> extensionBindings = extensionProfile.getFieldBindings(object.getClass(), context.getSchemaVersion(), PayloadForm.ATOM);
        // A null list means no extension bindings are registered for this class, schema version
        // and Atom form, so nothing is written.
        if(extensionBindings != null) {
        	
            for(FieldBinding extensionBinding : extensionBindings) {
                // Each extension binding reads its own field from the object and writes it at the
                // writer's current position, inside the open feed or entry element.
                extensionBinding.marshalFrom(object, writer, context);
            }
        }
	}
	
	// Handle custom value objects

	private void writeCustomValues(Feed feed, XMLStreamWriter writer, MarshallingContext context) throws MarshallingException {
        feedCustomValueMarshaller.marshalFrom(feed, writer, context);
	}
	
    private void writeCustomValues(Entry entry, XMLStreamWriter writer, MarshallingContext context) throws MarshallingException {
        // Only entries that are DataObject instances carry custom values. Other Entry types are
        // skipped.
        if (!(entry instanceof DataObject)) {
            return;
        }
        dataObjectCustomValueMarshaller.marshalFrom(entry, writer, context);
    }

    // Handle namespace declarations
	
    private void declareNamespaces(Collection<Namespace> namespaces, XMLStreamWriter writer) throws MarshallingException {
    	for (Namespace namespace : namespaces) {
			try {
				// With a null prefix, setPrefix is skipped. Under StAX, writeNamespace with a null
				// prefix writes a default namespace declaration instead.
				if (namespace.getPrefix() != null)
					writer.setPrefix(namespace.getPrefix(), namespace.getUri());
				writer.writeNamespace(namespace.getPrefix(), namespace.getUri());
			} catch (XMLStreamException e) {
				throw new MarshallingException(String.format("Error declaring namespace %s:%s", namespace.getPrefix(),
						namespace.getUri()));
			}
		}
	}
    
    private Collection<Namespace> getFeedNamespaces(MarshallingContext context, Feed feed) throws MarshallingException {
        // The composite aggregator gathers the namespaces the feed needs from the extension
        // profile, the context and the feed itself.
        CompositeNamespaceAggregator feedNamespaceAggregator = NamespaceAggregatorFactory.getAtomInstance()
        		.createFeedNamespaceAggregator(extensionProfile, context, feed);
        return feedNamespaceAggregator.getNamespaces();
    }
    
    private Collection<Namespace> getEntryNamespaces(MarshallingContext context, Entry entry, boolean inFeed) throws MarshallingException {
        // The inFeed flag lets the aggregator tell entries inside a feed apart from standalone
        // entries.
        CompositeNamespaceAggregator entryNamespaceAggregator = NamespaceAggregatorFactory.getAtomInstance()
        		.createEntryNamespaceAggregator(extensionProfile, context, entry, inFeed);
        return entryNamespaceAggregator.getNamespaces();
    }

}
