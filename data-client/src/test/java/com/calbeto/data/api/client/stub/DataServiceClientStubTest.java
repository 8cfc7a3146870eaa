/*
 * Exercises the in-memory data service client stub through a small Media type that adds a size
 * field to DataObject. MediaStub gives the generic stub its class and feed hooks, and the media
 * helper builds unsaved objects with only a title and a size. One test walks through create,
 * partial update, a filtered, sorted and paged query, counts and delete on a single stub instance.
 * The stored objects carry over from step to step. The other test checks that update replaces a
 * custom value under the same namespace and name.
 */
package com.calbeto.data.api.client.stub;

import com.calbeto.data.api.Range;
import com.calbeto.data.api.Sort;
import com.calbeto.data.api.client.query.ByTitle;
import com.calbeto.data.api.client.query.Query;
import com.calbeto.data.api.objects.DataObject;
import com.calbeto.data.api.objects.Feed;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class DataServiceClientStubTest {

    public static class Media extends DataObject {
        private Long size;

        public Long getSize() {
            return size;
        }

        public void setSize(Long size) {
            this.size = size;
        }
    }

    /**
     * Gives the generic stub the Media class, its feed class and empty feeds.
     */
    private static class MediaStub extends DataServiceClientStub<Media> {
        @Override
        protected Class<Media> getGenericClass() {
            return Media.class;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Class<? extends Feed<Media>> getGenericListClass() {
            // Generic arguments are erased, so getClass returns the raw Feed class and the cast is
            // unchecked.
            return (Class<? extends Feed<Media>>) new Feed<Media>().getClass();
        }

        @Override
        protected Feed<Media> createFeed() {
            return new Feed<Media>();
        }
    }

    private static Media media(String title, Long size) {
        Media media = new Media();
        media.setTitle(title);
        media.setSize(size);
        return media;
    }

    @Test
    public void createGetUpdateQueryCountAndDelete() {
        MediaStub stub = new MediaStub();
        stub.setBaseUrl("http://localhost/data/Media/");

        // create hands back only the id by default
        Media b = stub.create(media("b", 2L));
        assertNotNull(b.getId());
        assertNull(b.getTitle());
        // Created in the order b, c, a so that insertion order differs from the size order the
        // query asks for.
        URI c = stub.create(media("c", 3L)).getId();
        URI a = stub.create(media("a", 1L)).getId();

        // update applies only the non-null fields
        Media change = new Media();
        change.setId(b.getId());
        change.setSize(5L);
        stub.update(change);
        Media got = stub.get(b.getId(), null);
        assertEquals("b", got.getTitle());
        assertEquals(Long.valueOf(5), got.getSize());

        // OrQuery keeps a and b; sorted by size descending that is b(5), a(1); the range 2-2 is a
        Query[] titles = { new ByTitle(Arrays.asList("a", "b")) };
        // After the update the sizes are a 1, b 5 and c 3. Range(2, 2) runs from the second match
        // to the second, so only a is returned, while the total still counts both matches.
        Feed<Media> feed = stub.getAll(null, titles, new Sort[] { new Sort("size", true) }, new Range(2, 2), true);
        assertEquals(1, feed.getEntries().size());
        assertEquals("a", feed.getEntries().get(0).getTitle());
        assertEquals(Long.valueOf(2), feed.getTotalResults());
        assertEquals(2, stub.countAll(titles));
        // Only ids that also pass the title query count: c fails it, which leaves a and b.
        assertEquals(2, stub.countIds(new URI[] { a, b.getId(), c }, titles));

        // One object was removed, so the title query now matches only a.
        assertEquals(1, stub.delete(b.getId()));
        assertFalse(stub.existsById(b.getId()));
        assertEquals(1, stub.countAll(titles));
    }

    @Test
    public void updateChangesCustomValues() {
        MediaStub stub = new MediaStub();
        stub.setBaseUrl("http://localhost/data/Media/");
        Media original = media("a", 1L);
        original.setCustomValue("http://example.com/media", "rating", "good");
        URI id = stub.create(original).getId();

        Media change = new Media();
        change.setId(id);
        change.setTitle("a2");
        change.setCustomValue("http://example.com/media", "rating", "best");
        stub.update(change);
        Media got = stub.get(id, null);
        assertEquals("a2", got.getTitle());
        // A single value remains, so update replaced the value under that namespace and name
        // instead of adding a second one.
        assertEquals(Arrays.asList("best"), new ArrayList<Object>(got.getCustomValues().values()));
    }
}
