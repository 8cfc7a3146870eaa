/*
 * Tests Feed's lazy streaming. A fake CloseableIterator hands out fixed entries and counts how
 * often it is closed. The tests check that getEntries reads the iterator once and closes it
 * exactly once, even when a read fails. They also check that setEntries discards a pending
 * iterator without reading or closing it.
 */
package com.calbeto.data.api.objects;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class FeedTest {

    /**
     * Hands out the given entries, then fails if failAfterEntries is set; counts close calls.
     */
    private static class ListIterator implements CloseableIterator<Entry> {
        private final Iterator<Entry> entries;
        private final boolean failAfterEntries;
        private int closeCount;

        ListIterator(boolean failAfterEntries, Entry... entries) {
            this.entries = Arrays.asList(entries).iterator();
            this.failAfterEntries = failAfterEntries;
        }

        public boolean hasNext() {
            // With failAfterEntries set, hasNext stays true after the entries run out, so the
            // reading loop calls next once more and gets the IllegalStateException.
            return entries.hasNext() || failAfterEntries;
        }

        public Entry next() {
            if (!entries.hasNext()) {
                throw new IllegalStateException("stream broken");
            }
            return entries.next();
        }

        public void close() {
            closeCount++;
        }
    }

    @Test
    public void getEntriesDrainsAndClosesStreamingIterator() {
        Entry first = new Entry();
        Entry second = new Entry();
        ListIterator iterator = new ListIterator(false, first, second);
        Feed<Entry> feed = new Feed<Entry>();
        feed.setStreamingIterator(iterator);

        List<Entry> entries = feed.getEntries();
        assertEquals(Arrays.asList(first, second), entries);
        assertEquals(1, iterator.closeCount);
        // The second call returns the same list without reading or closing again, because the
        // first call cleared the iterator field.
        assertSame(entries, feed.getEntries());
        assertEquals(1, iterator.closeCount);

        ListIterator dropped = new ListIterator(false, first);
        feed.setStreamingIterator(dropped);
        // setEntries clears the pending iterator, so the following getEntries returns the empty
        // list and dropped is never closed.
        feed.setEntries(Collections.<Entry>emptyList());
        assertTrue(feed.getEntries().isEmpty());
        assertEquals(0, dropped.closeCount);
    }

    @Test
    public void getEntriesClosesIteratorWhenReadingFails() {
        ListIterator iterator = new ListIterator(true, new Entry());
        Feed<Entry> feed = new Feed<Entry>();
        feed.setStreamingIterator(iterator);
        try {
            feed.getEntries();
            fail("Expected the read error");
        } catch (IllegalStateException expected) {
        }
        // The iterator was closed by the finally block in getEntries before the exception reached
        // this test.
        assertEquals(1, iterator.closeCount);
    }
}
