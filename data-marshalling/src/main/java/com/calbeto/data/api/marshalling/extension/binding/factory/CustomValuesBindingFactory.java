/*
 * Returns the shared custom-value binding for a payload form, but only when the value's field type
 * is DataObject or a subtype of it; in every other case it returns null.
 */
package com.calbeto.data.api.marshalling.extension.binding.factory;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.custom.AtomCustomValueBinding;
import com.calbeto.data.api.marshalling.custom.DataObjectCustomValueAccess;
import com.calbeto.data.api.marshalling.custom.RSSCustomValueBinding;
import com.calbeto.data.api.marshalling.extension.Value;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.objects.DataObject;

import java.util.HashMap;
import java.util.Map;

public class CustomValuesBindingFactory {

    /**
     * One binding object per form, created once at class load and shared by all callers. JSON has
     * no entry, so it always gets null here.
     */
    private static final Map<PayloadForm, FieldBinding> customValuesBindings = new HashMap<PayloadForm, FieldBinding>();

    static {
        customValuesBindings.put(PayloadForm.ATOM, new AtomCustomValueBinding(new DataObjectCustomValueAccess()));
        customValuesBindings.put(PayloadForm.RSS, new RSSCustomValueBinding(new DataObjectCustomValueAccess()));
    }

    public static FieldBinding createBinding(PayloadForm payloadForm, Value value) {
        FieldBinding customValuesBinding = null;
        Class fieldType = value.getFieldType();
        // A null field type counts as "not a DataObject", so it gives null instead of a
        // NullPointerException.
        if(fieldType != null && DataObject.class.isAssignableFrom(fieldType)) {
            customValuesBinding = customValuesBindings.get(payloadForm);
        }
        return customValuesBinding;
    }

}
