/*
 * Picks a CollectionWrapper for an array or a java.util.Collection, and tests whether a value is
 * either one. Only the array wrapper receives the ValueAssigner, since a Collection grows in
 * place.
 */
package com.calbeto.data.api.marshalling.extension.binding.collection;

import java.util.Collection;

public class CollectionWrapperFactory {

    public static CollectionWrapper wrapCollection(Object collection) {
        return wrapCollection(collection, null);
    }

    public static CollectionWrapper wrapCollection(Object collection, ValueAssigner valueAssigner) {

        if (collection.getClass().isArray()) {
            // An array of primitives is not an Object[], so this cast throws ClassCastException
            // for one.
            return new ArrayCollection((Object[])collection, valueAssigner);
        } else if (Collection.class.isAssignableFrom(collection.getClass())) {
            return new TrueCollection((Collection)collection);
        } else {
            throw new IllegalArgumentException(
                    String.format("Value must be array or collection, but is %s", collection.getClass().getName()));
        }
    }

    public static boolean isCollection(Object value) {
        // Null returns false here, whereas wrapCollection throws on null when it calls getClass.
        return (value instanceof Collection) || (value != null && value.getClass().isArray());
    }


}
