/*
 * Orders values so that those written as attributes in the given payload form come before all
 * others, and treats values within each of the two groups as equal.
 */
package com.calbeto.data.api.marshalling.extension.binding.factory;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.extension.Form;
import com.calbeto.data.api.marshalling.extension.SimpleValue;
import com.calbeto.data.api.marshalling.extension.Style;
import com.calbeto.data.api.marshalling.extension.Value;

import java.util.Comparator;

public class ValueByStyleComparator implements Comparator<Value> {

    private PayloadForm formName;

    public ValueByStyleComparator(PayloadForm formName) {
        this.formName = formName;
    }

    /**
     * For example, an attribute compared with an element gives -1, an element compared with an
     * attribute gives 1, and two of the same kind give 0. With a stable sort such as List.sort,
     * the original order inside each group is kept.
     */
    @Override
    public int compare(Value value1, Value value2) {
        if (hasAttributeStyle(value1)) {
            if (hasAttributeStyle(value2)) {
                return 0;
            }
            return -1;
        } else {
            if (hasAttributeStyle(value2)) {
                return 1;
            }

            return 0;
        }
    }

    private boolean hasAttributeStyle(Value value) {
        // only SimpleValues can have an attribute style; everything else sorts after the attributes
        if (value instanceof SimpleValue) {
            // A SimpleValue with no Form for this payload form is treated as not an attribute.
            // Both Attribute and QualifiedAttribute styles count as attributes.
            Form form = ((SimpleValue) value).getForm(formName);
            if (form != null && (form.getStyle() == Style.Attribute || form.getStyle() == Style.QualifiedAttribute)) {
                return true;
            }
        }
        return false;
    }
}
