package com.calbeto.data.api;

/**
 * A range of results: 1-based, with both ends inclusive. A null index leaves that end open, and
 * an end of Integer.MAX_VALUE means the rest of the result set.
 */
public class Range {

    private final Integer startIndex;
    private final Integer endIndex;

    /**
     * @param startIndex First result to return, counting from 1; null starts at the first.
     * @param endIndex Last result to return (inclusive); null goes to the last.
     */
    public Range(Integer startIndex, Integer endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public Integer getStartIndex() {
        return startIndex;
    }

    public Integer getEndIndex() {
        return endIndex;
    }
}
