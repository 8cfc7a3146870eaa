/*
 * Decides how map entry values are bound. A collection value becomes a CollectionMapValueBinding
 * built from its element's handler. Any other value gets a handler from the form's
 * FieldHandlerFactory: it is bound dynamically when its field type is exactly Object and passed
 * through otherwise. The dynamic and collection cases require an AttributedFieldHandler and throw
 * ExtensionDefinitionException when they don't get one.
 */
package com.calbeto.data.api.marshalling.extension.binding.factory;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.extension.AbstractValue;
import com.calbeto.data.api.marshalling.extension.CollectionValue;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.binding.EmptyValueCheckFactory;
import com.calbeto.data.api.marshalling.extension.binding.collection.CollectionElementBinding;
import com.calbeto.data.api.marshalling.extension.binding.map.CollectionMapValueBinding;
import com.calbeto.data.api.marshalling.extension.binding.map.DynamicMapValueBinding;
import com.calbeto.data.api.marshalling.extension.binding.map.MapValueBinding;
import com.calbeto.data.api.marshalling.extension.binding.map.PassthroughMapValueBinding;
import com.calbeto.data.api.marshalling.extension.handler.AttributedFieldHandler;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;
import com.calbeto.data.api.marshalling.extension.handler.factory.FieldHandlerFactory;

public class MapValueBindingFactory {

    public static MapValueBinding getMapValueBinding(PayloadForm form, AbstractValue elementValue, SchemaVersion schemaVersion) throws ExtensionDefinitionException {

        // This uses instanceof, so subclasses of CollectionValue also take the collection branch.
        if (elementValue instanceof CollectionValue) {
            return createCollectionBinding(form, elementValue, schemaVersion);
        } else {
            FieldHandler elementHandler = FieldHandlerFactory.getInstance(form).createHandler(elementValue, schemaVersion);
            // Only the exact type Object counts here. For example, a field type of String leads to
            // PassthroughMapValueBinding, which accepts any FieldHandler without the attributed
            // check.
            if (elementValue.getFieldType() == Object.class) {
                return new DynamicMapValueBinding(getAttributedFieldHandler(elementHandler));
            } else {
                return new PassthroughMapValueBinding(elementHandler);
            }
        }
    }

    private static MapValueBinding createCollectionBinding(PayloadForm form, AbstractValue elementValue, SchemaVersion schemaVersion) throws ExtensionDefinitionException {
        CollectionValue collectionValue = (CollectionValue) elementValue;
        // The handler is created for the collection's element value, not for the collection
        // itself.
        FieldHandler elementHandler = FieldHandlerFactory.getInstance(form).createHandler(collectionValue.getElementValue(), schemaVersion);
        // The empty-value check here uses the collection's field type, while
        // CollectionBindingBuilder uses the element's field type.
        CollectionElementBinding binding = new CollectionElementBinding(getAttributedFieldHandler(elementHandler), EmptyValueCheckFactory.getInstance(elementValue.getFieldType()));
        return new CollectionMapValueBinding(binding, elementValue.getFieldType());
    }

    /**
     * The guard shared by the dynamic and collection branches. The exception message names the
     * concrete handler class that was found.
     */
    private static AttributedFieldHandler getAttributedFieldHandler(FieldHandler handler) throws ExtensionDefinitionException {
        if (!(handler instanceof AttributedFieldHandler)) {
            throw new ExtensionDefinitionException("Handler for map values must be an instance of"
                    + "AttributedFieldHandler, found: " + handler.getClass());
        }
        return (AttributedFieldHandler) handler;
    }
}
