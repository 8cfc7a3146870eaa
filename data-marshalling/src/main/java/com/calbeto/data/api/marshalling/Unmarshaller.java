package com.calbeto.data.api.marshalling;

import com.calbeto.data.api.objects.Entry;
import com.calbeto.data.api.objects.Feed;

import java.io.InputStream;

/**
 * Used to unmarshall data from {@link java.io.InputStream} objects.
 */
public interface Unmarshaller
{
    /**
     * Interface fields are implicitly public, static and final, so this charset name is a shared
     * constant that every implementation and caller can see. The overloads without an encodingType
     * parameter do not refer to it here.
     */
    static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Unmarshalls feed data from the specified data <code>inputStream</code>.
     * <p>
     * The caller must provide the specific <code>feedClass</code> type that should implement
     * the binding interface.  The caller may also provide the specific <code>entryClass</code> type 
     * that all entries should implement.
     * 
     * @param inputStream is the stream to unmarshall data from.
     * @param feedClass is the specific feed class to instantiate and return from this method.
     * @param entryClass is the specific entry class to instantiate all entries as.
     * @param requestedVersion schema version requested.
     * @return a feed instance representing the data read.
     * @throws MarshallingException if an un-recoverable error occurs during processing.
     */
    public <F extends Feed<E>, E extends Entry> F unmarshalFeed(InputStream inputStream, Class<F> feedClass, Class<E> entryClass, SchemaVersion requestedVersion)
            throws MarshallingException;

    /**
     * Unmarshalls feed data from the specified <code>inputStream</code>, expecting
     * character localEncoding according to the specified <code>encodingType</code>.
     *
     * <p>
     * The caller must provide the specific <code>feedClass</code> type that should implement
     * the binding interface.  The caller may also provide the specific <code>entryClass</code> type
     * that all entries should implement.
     *
     * <p>
     * The encoding type passed in will ensure proper automatic escaping is performed for content found
     * for the specific personality. If <code>null</code> is passed for the <code>encodingType</code> parameter,
     * then a plain, non-escaping transformer will be used.
     *
     * @param inputStream is the stream to unmarshall data from.
     * @param feedClass is the specific feed class to instantiate and return from this method.
     * @param entryClass is the specific entry class to instantiate all entries as.
     * @param requestedVersion schema version requested.
     * @param encodingType is the encoding type to be used. Specify <code>null</code> if none specified.
     * @return a feed instance representing the data read.
     * @throws MarshallingException if an un-recoverable error occurs during processing.
     */
    public <F extends Feed<E>, E extends Entry> F unmarshalFeed(InputStream inputStream, Class<F> feedClass, Class<E> entryClass, 
        SchemaVersion requestedVersion, String encodingType) throws MarshallingException;

    /**
     * Unmarshalls entry data from the specified <code>inputStream</code> and return a single entry instance.
     * <p>
     * The caller must provide the specific <code>entryClass</code> type that should implement
     * the binding interface.
     * 
     * @param inputStream is the stream to unmarshall data from.
     * @param entryClass is the entry class to instantiate and return from this method.
     * @param requestedVersion schema version requested.
     * @return an entry instance representing the data read.
     * @throws com.calbeto.data.api.marshalling.MarshallingException if an un-recoverable error occurs during processing.
     */
    public <E extends Entry> E unmarshalEntry(InputStream inputStream, Class<E> entryClass, SchemaVersion requestedVersion)
            throws MarshallingException;

    /**
     * Unmarshalls entry data from the specified <code>inputStream</code> and return a single entry instance
     * expecting character localEncoding according to the specified <code>encodingType</code>.
     *
     * <p>
     * The caller must provide the specific <code>entryClass</code> type that should implement
     * the binding interface.
     *
     * <p>
     * The encoding type passed in will ensure proper automatic escaping is performed for content found
     * for the specific personality. If <code>null</code> is passed for the <code>encodingType</code> parameter,
     * then a plain, non-escaping transformer will be used.
     *
     * @param inputStream is the stream to unmarshall data from.
     * @param entryClass is the entry class to instantiate and return from this method.
     * @param requestedVersion schema version requested.
     * @param encodingType is the encoding type to be used. Specify <code>null</code> if none specified.
     * @return an entry instance representing the data read.
     * @throws MarshallingException if an un-recoverable error occurs during processing.
     */
    public <E extends Entry> E unmarshalEntry(InputStream inputStream, Class<E> entryClass, SchemaVersion requestedVersion,
                                              String encodingType) throws MarshallingException;
}
