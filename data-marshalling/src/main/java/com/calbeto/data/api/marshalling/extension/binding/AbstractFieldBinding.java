/*
 * Reads, or fetches-or-creates, a named property on a parent object through BeanPropertyUtils, for
 * use by field bindings. Both helpers wrap any exception from the property access in a
 * MarshallingException, so subclasses deal with one checked exception type.
 */
package com.calbeto.data.api.marshalling.extension.binding;

import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.extension.util.BeanPropertyUtils;

public abstract class AbstractFieldBinding<R,W> implements FieldBinding<R,W> {

    protected Object getOrCreateField(Object parentObject, String fieldName, Class fieldType)
            throws MarshallingException {

        try {
            return BeanPropertyUtils.getOrCreateSimpleProperty(parentObject,
                    fieldName,
                    fieldType);
        } catch (Exception e) {
            throw new MarshallingException(e);
        }
    }

    protected Object getField(Object parentObject, String fieldName)
            throws MarshallingException {

        try {
            return BeanPropertyUtils.getSimpleProperty(parentObject,
                    fieldName);
        } catch (Exception e) {
            throw new MarshallingException(e);
        }
    }
}
