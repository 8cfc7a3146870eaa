/*
 * Holds a value made of child values, and flattens any ValueGroup passed in as a child so its
 * members sit directly in the child list. Equality and hashing add the child list to the parent's
 * checks. Cloning deep-copies each child and runs the copies through the same flattening setter.
 */
package com.calbeto.data.api.marshalling.extension;

import java.util.ArrayList;
import java.util.List;

public class StructureValue extends SimpleValue {
    private List<Value> childValues = new ArrayList<Value>();

    /**
     * Returns the live list, so anything added to it directly skips the group flattening done by
     * setChildValues.
     */
    public List<Value> getChildValues() {
        return childValues;
    }

    // a structure's children can contain groups, whose values are flattened into the children
    public void setChildValues(List<Value> childValues) {
        // A fresh list is built, so later changes to the caller's list are not seen. Group members
        // are added as they are, so a group nested inside a group stays a group.
        this.childValues = new ArrayList<Value>();
        for (Value value : childValues) {
            if (value instanceof ValueGroup) {
                ValueGroup group = (ValueGroup) value;
                this.childValues.addAll(group.getValues());
            } else {
                this.childValues.add(value);
            }
        }
    }

    public void accept(ExtensionVisitor visitor) throws ExtensionDefinitionException {
        visitor.visit(this);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        StructureValue that = (StructureValue) o;

        if (childValues != null ? !childValues.equals(that.childValues) : that.childValues != null)
            return false;

        return true;
    }

    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (childValues != null ? childValues.hashCode() : 0);
        return result;
    }

    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so the clone would share this list and its children
        // unless they are replaced below.
        StructureValue clonedObject = (StructureValue) super.clone();
        List<Value> clonedChildren = new ArrayList<Value>();
        for (Value childValue : childValues) {
            clonedChildren.add((Value) childValue.clone());
        }
        clonedObject.setChildValues(clonedChildren);
        return clonedObject;
    }
}
