package com.calbeto.data.api.objects;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A page of entries with its counts and feed-level properties. An unmarshalled feed may hold a
 * streaming iterator instead of a list; the first call to getEntries reads it to the end.
 */
public class Feed<T extends Entry> {
    private List<T> entries = new ArrayList<T>();
    private CloseableIterator<T> streamingIterator;

    private Long totalResults;
    private Long startIndex;
    private Long pageSize;
    private Long entryCount;
    private URI link;
    private String title;
    private String description;
    private String author;
    private Date updated;
    private Map<FieldInfo, Object> customValues;

    /**
     * If a streaming iterator is pending, reads all its entries into the list and closes it, so
     * the underlying stream is released. Errors from the iterator propagate after it is closed.
     */
    public List<T> getEntries() {
        if (streamingIterator != null) {
            CloseableIterator<T> iterator = streamingIterator;
            streamingIterator = null;
            List<T> readEntries = new ArrayList<T>();
            try {
                while (iterator.hasNext()) {
                    readEntries.add(iterator.next());
                }
            } finally {
                iterator.close();
            }
            entries = readEntries;
        }
        return entries;
    }

    /**
     * Replaces the entries and drops any streaming iterator without reading it.
     */
    public void setEntries(List<T> entries) {
        this.streamingIterator = null;
        this.entries = entries;
    }

    /**
     * The entries are read from this iterator, which owns the stream, when getEntries is first
     * called.
     */
    public void setStreamingIterator(CloseableIterator<T> streamingIterator) {
        this.streamingIterator = streamingIterator;
    }

    public Long getTotalResults() {
        return totalResults;
    }

    public void setTotalResults(Long totalResults) {
        this.totalResults = totalResults;
    }

    public Long getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(Long startIndex) {
        this.startIndex = startIndex;
    }

    /**
     * Carried on the wire as itemsPerPage.
     */
    public Long getPageSize() {
        return pageSize;
    }

    public void setPageSize(Long pageSize) {
        this.pageSize = pageSize;
    }

    public Long getEntryCount() {
        return entryCount;
    }

    public void setEntryCount(Long entryCount) {
        this.entryCount = entryCount;
    }

    public URI getLink() {
        return link;
    }

    public void setLink(URI link) {
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public Map<FieldInfo, Object> getCustomValues() {
        return customValues;
    }

    public void setCustomValues(Map<FieldInfo, Object> customValues) {
        this.customValues = customValues;
    }
}
