package com.calbeto.data.api.objects;

import java.util.Iterator;

/**
 * An iterator that holds a resource, such as the stream a feed's entries are read from, until it
 * is closed. close() may be called more than once.
 */
public interface CloseableIterator<E> extends Iterator<E> {

    /**
     * Releases the underlying resource. Entries not yet read are lost.
     */
    void close();
}
