/*
 * Bundles several values under no name of its own: it reports a null name, ignores name overrides
 * and never matches an element name. Its members' namespaces are normalized each time they are
 * set.
 */
package com.calbeto.data.api.marshalling.extension;

import com.calbeto.data.api.marshalling.PayloadForm;

import java.util.ArrayList;
import java.util.List;

public class ValueGroup extends NamedValue {
    private List<Value> values = new ArrayList<Value>();

    public List<Value> getValues() {
        return values;
    }

    public void setValues(List<Value> values) throws ExtensionDefinitionException {
        this.values = values;
        // Normalization runs on each set, including the one made by clone, using a normalizer that
        // skips forms.
        accept(new ValueGroupNamespaceNormalizer());
    }

    public String getName() {
        return null;
    }
    
    @Override
    public void setOverrideName(String overrideName,PayloadForm form) {
    	// Do nothing
    }

    public void accept(ExtensionVisitor visitor) throws ExtensionDefinitionException {
        visitor.visit(this);
    }

    public boolean isForName(String elementName) {
        return false;
    }

    public Object clone() throws CloneNotSupportedException {
        ValueGroup clonedObject = (ValueGroup) super.clone();
        List<Value> clonedValues = new ArrayList<Value>();
        for (Value value : values) {
            clonedValues.add((Value) value.clone());
        }
        try {
            clonedObject.setValues(clonedValues);
        } catch (ExtensionDefinitionException e) {
            // clone may only throw CloneNotSupportedException, so a normalization failure is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
        return clonedObject;
    }
}
