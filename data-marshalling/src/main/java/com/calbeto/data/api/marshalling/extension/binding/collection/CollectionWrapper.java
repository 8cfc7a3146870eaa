package com.calbeto.data.api.marshalling.extension.binding.collection;

import com.calbeto.data.api.marshalling.MarshallingException;

/**
 * Interface used to abstract different types of underlying collections.
 */
public interface CollectionWrapper extends Iterable {
    /**
     * Adding may replace the underlying storage, as with arrays.
     */
    void add(Object value) throws MarshallingException;
    boolean isEmpty();
    boolean containsSingleNull();
}
