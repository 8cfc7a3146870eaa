package com.calbeto.data.api.marshalling.extension.binding;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;
import com.calbeto.data.api.marshalling.extension.handler.ProvidedStructureHandler;
import com.calbeto.data.api.marshalling.extension.util.BeanPropertyUtils;

/**
 * Binding for a structure that represents a 'flat' serialization (i.e. the provided structure contains
 * the fields of the parent object rather than a single object representing those fields).
 */
public class StructureBinding<R,W> implements FieldBinding<R,W>{

    private String fieldName;
    private ProvidedStructureHandler valueHandler;

    public StructureBinding(String fieldName, ProvidedStructureHandler valueHandler) {
        this.fieldName = fieldName;
        this.valueHandler = valueHandler;
    }

     public String getFieldName() {
        return fieldName;
    }

    public FieldHandler<?,R,W> getValueHandler() {
        return valueHandler;
    }

    /**
     * {@inheritDoc}
     */
    public void unmarshalTo(Object parentObject, R inputStream)
            throws MarshallingException {
        // if unmarshalling to a field, let the value handler create the structure; otherwise the value
        // handler is given the parent object itself.
        Object structure = (fieldName != null) ? null : parentObject;

        Object value = valueHandler.unmarshal(structure, inputStream);
        if (fieldName != null) {
            setField(parentObject, value);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void marshalFrom(Object parentObject, W outputStream,
                            MarshallingContext marshalContext)
            throws MarshallingException {
        // In the flat form this is the parent itself, so it is only null when the parent is.
        Object value = getStructure(parentObject);
        if (value != null)
            valueHandler.marshal(value, outputStream, marshalContext);
    }

    /**
     * Obtain the value handler for the structure.
     * @return structure handler.
     */
    public ProvidedStructureHandler getProvidedStructureHandler() {
        return valueHandler;
    }

    /**
     * Mirrors unmarshalTo: without a field name, the parent object serves as the structure.
     */
    private Object getStructure(Object parentObject)
            throws MarshallingException {

        if(fieldName == null) {
            return parentObject;
        } else {
            try {
                return BeanPropertyUtils.getSimpleProperty(parentObject, fieldName);
            } catch (Exception e) {
                throw new MarshallingException(e);
            }
        }
    }

    private void setField(Object parentObject, Object value)
            throws MarshallingException {

        try {
            BeanPropertyUtils.setSimpleProperty(parentObject, fieldName, value);
        } catch (Exception e) {
            throw new MarshallingException(e);
        }
    }


}
