/*
 * Adapts a java.util.Collection to CollectionWrapper by forwarding each call to it. Adds change
 * the collection in place, so no value assigner is needed.
 */
package com.calbeto.data.api.marshalling.extension.binding.collection;

import java.util.Collection;
import java.util.Iterator;

public class TrueCollection implements CollectionWrapper {

    private Collection collection;

    public TrueCollection(Collection collection) {
        this.collection = collection;
    }

    public void add(Object value) {
        collection.add(value);
    }

    public boolean isEmpty() {
        return collection.isEmpty();
    }

    public boolean containsSingleNull() {
        // The size check comes first, so next() is never called on an empty collection.
        return collection.size() == 1 && collection.iterator().next() == null;
    }

    public Iterator iterator() {
        return collection.iterator();
    }

}
