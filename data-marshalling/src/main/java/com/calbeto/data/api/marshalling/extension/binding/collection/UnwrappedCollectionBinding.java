package com.calbeto.data.api.marshalling.extension.binding.collection;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.extension.binding.AbstractFieldBinding;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Binding that represents the field of the parent collection (rather than the elements of the
 * collection itself).  For example, a taskMessages field may hold a collection
 * of <code>TaskMessage</code> elements.  Rather than appearing as a taskMessages element that contains
 * a collection of taskMessage elements, i.e.
 *
 * <pre>
 *     &lt;taskMessages&gt;
 *         &lt;taskMessage&gt;
 *             message 1
 *         &lt;/taskMessage&gt;
 *         &lt;taskMessage&gt;
 *             message 2
 *         &lt;/taskMessage&gt;
 *     &lt;/taskMessages&gt;
 * </pre>
 *
 * the taskMessage elements appear directly within the parent element, i.e.
 * <pre>
 *     &lt;taskMessage&gt;
 *         message 1
 *     &lt;/taskMessage&gt;
 *     &lt;taskMessage&gt;
 *         message 2
 *     &lt;/taskMessage&gt;
 * </pre>
 *
 * hence the term 'unwrapped' collection.
 */
public class UnwrappedCollectionBinding extends AbstractFieldBinding<XMLStreamReader, XMLStreamWriter> {

    /**
     * Class instantiated when the field is unset on the first element read.
     */
    private Class collectionType;
    private String fieldName;
    private CollectionElementBinding elementBinding;

    public UnwrappedCollectionBinding(Class collectionType, String fieldName, CollectionElementBinding elementBinding) {
        this.collectionType = collectionType;
        this.fieldName = fieldName;
        this.elementBinding = elementBinding;
    }

    public String getFieldName() {
        return fieldName;
    }

    public FieldHandler<?,XMLStreamReader, XMLStreamWriter> getValueHandler() {
        return elementBinding.getValueHandler();
    }

    /**
         * {@inheritDoc}
         */
    public void unmarshalTo(Object parentObject, XMLStreamReader inputStream)
            throws MarshallingException {
            //lazily create the collection field
            CollectionWrapper collection = getOrCreateField(parentObject);

            //allow the wrapped element binding to unmarshal each element into the collection
            elementBinding.unmarshalTo(collection, inputStream);
    }

    /**
     * {@inheritDoc}
     */
    public void marshalFrom(Object parentObject, XMLStreamWriter outputStream,
                            MarshallingContext marshalContext)
            throws MarshallingException {
        // Read-only access, so no assigner is attached.
        CollectionWrapper collection = getField(parentObject);

        // Null and empty collections both produce no output, so they cannot be told apart after a
        // round trip.
        if (collection == null || collection.isEmpty())
            return;

        elementBinding.marshalFrom(collection, outputStream, marshalContext);
    }

    private CollectionWrapper getOrCreateField(Object parentObject)
            throws MarshallingException {
        Object collection = super.getOrCreateField(parentObject, fieldName, collectionType);
        // The assigner writes a replaced array back into fieldName on parentObject.
        return collection != null ?
                CollectionWrapperFactory.wrapCollection(collection, new FieldValueAssigner(fieldName, parentObject)) : null;
    }

     private CollectionWrapper getField(Object parentObject)
            throws MarshallingException {
        Object collection = super.getField(parentObject, fieldName);
        return collection != null ?
                CollectionWrapperFactory.wrapCollection(collection) : null;
    }

}
