/*
 * Applies a wrapped field binding to an object held in a property of the parent, rather than to
 * the parent itself. Field name and value handler come straight from the wrapped binding, so
 * callers see the inner field; only the target object changes. On unmarshal the holder property is
 * fetched or created as composedFieldClass before the wrapped binding writes into it. On marshal
 * it is only read, and a null holder writes nothing.
 */
package com.calbeto.data.api.marshalling.extension.binding;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;
import com.calbeto.data.api.marshalling.extension.util.BeanPropertyUtils;

/**
 * A field binding that applies a wrapped binding to a composed object held in a field of the parent object.
 */
public class ComposedFieldBinding<R, W> implements FieldBinding<R, W> {

    /**
     * Type passed to getOrCreateSimpleProperty for the holder property on the unmarshal path.
     */
    private Class composedFieldClass;
    private String composedClassFieldName;
    private FieldBinding wrappedBinding;

    public ComposedFieldBinding(Class composedFieldClass, String composedClassFieldName, FieldBinding<R, W> wrappedBinding) {
        this.composedFieldClass = composedFieldClass;
        this.composedClassFieldName = composedClassFieldName;
        this.wrappedBinding = wrappedBinding;
    }

    public String getFieldName() {
        return wrappedBinding.getFieldName();
    }

    public FieldHandler<?,R,W> getValueHandler() {
        return wrappedBinding.getValueHandler();
    }

    public Class getComposedFieldClass() {
        return composedFieldClass;
    }

    public String getComposedClassFieldName() {
        return composedClassFieldName;
    }

    public void unmarshalTo(Object parentObject, R inputStream)
            throws MarshallingException {

        // The holder is fetched or created here but only read on marshal, so input can fill a
        // parent whose holder property starts out null.
        Object composedFieldObject = getOrCreateComposedFieldObject(parentObject);

        wrappedBinding.unmarshalTo(composedFieldObject, inputStream);
   }

    public void marshalFrom(Object parentObject, W outputStream,
                            MarshallingContext marshalContext)
            throws MarshallingException {

        Object composedFieldObject = getComposedFieldObject(parentObject);
        // With a null holder the composed fields are skipped entirely, and the wrapped binding is
        // never called with null.
        if (composedFieldObject != null)
            wrappedBinding.marshalFrom(composedFieldObject, outputStream, marshalContext);
    }


    private Object getComposedFieldObject(Object parentObject)
            throws MarshallingException {

        try {
            return BeanPropertyUtils.getSimpleProperty(parentObject, composedClassFieldName);
        } catch (Exception e) {
            throw new MarshallingException(e);
        }
    }

     /**
      * Any reflection failure while getting or creating the holder is rethrown as a
      * MarshallingException carrying it as the cause.
      */
     private Object getOrCreateComposedFieldObject(Object parentObject)
            throws MarshallingException {

        try {
            return BeanPropertyUtils.getOrCreateSimpleProperty(parentObject,
                composedClassFieldName, composedFieldClass);
        } catch (Exception e) {
            throw new MarshallingException(e);
        }
    }

}
