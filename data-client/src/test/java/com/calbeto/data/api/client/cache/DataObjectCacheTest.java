/*
 * Tests a cached DataServiceClient next to a second, uncached client that uses the same server and
 * token. Objects are created and changed through the uncached client. A request listener on the
 * cached client counts the requests it actually sends, so a get answered from the cache leaves
 * that count unchanged. Changes reach the cache by notification rather than on the test's own
 * calls, so tests poll with waitUntil. Each test gets its own ehcache CacheManager with a unique
 * name, and the cached client's cache is started with initCache() in the test and torn down with
 * destroyCache() after it.
 */
package com.calbeto.data.api.client.cache;

import com.calbeto.authentication.token.api.StaticAuthorizationHeaderFactory;
import com.calbeto.data.api.client.DataServiceClient;
import com.calbeto.data.api.client.TestDataServer;
import com.calbeto.data.api.client.TestDataServer.Media;
import com.calbeto.data.api.client.cache.config.CacheOptions;
import com.calbeto.data.api.client.listener.ClientRequestEvent;
import com.calbeto.data.api.objects.Feed;
import com.calbeto.data.field.api.client.FieldClient;
import com.calbeto.data.field.api.data.objects.Field;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.Configuration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import static com.calbeto.data.api.client.TestDataServer.media;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A DataServiceClient with a cache answers gets by id from it, and hears by notification of the
 * changes made through other clients.
 */
public class DataObjectCacheTest {

    private static final String NAMESPACE = "http://example.com/media";

    @Rule
    public TestDataServer server = new TestDataServer();

    private CacheManager cacheManager;
    private DataServiceClient<Media> cached;
    private DataServiceClient<Media> other;
    /**
     * Copy-on-write, so the test can read the size while events may be appended from another
     * thread.
     */
    private final List<ClientRequestEvent> requests = new CopyOnWriteArrayList<ClientRequestEvent>();

    @Before
    public void clients() {
        // The nanoTime suffix gives each test its own manager and cache name, so they do not clash
        // with those of an earlier test.
        String name = "cache-" + System.nanoTime();
        cacheManager = new CacheManager(new Configuration().name(name).updateCheck(false));
        cached = server.mediaClient(server.authorization());
        // Cache options and manager must be set before initCache is called in the test; this cache
        // holds up to 100 elements.
        cached.setCacheOptions(new CacheOptions<Media>(name, 100));
        cached.setCacheManager(cacheManager);
        cached.addRequestListener(requests::add);
        // Uncached client with the same token; the cached client has to learn of its writes by
        // notification.
        other = server.mediaClient(server.authorization());
    }

    @After
    public void destroy() {
        // The cache lives in this manager, so it is destroyed before the manager shuts down.
        cached.destroyCache();
        cacheManager.shutdown();
    }

    @Test
    public void getsComeFromTheCacheUntilAChangeArrivesByNotification() throws Exception {
        URI a = other.create(media("a")).getId();
        URI b = other.create(media("b")).getId();
        // The objects exist before the cache starts, so the first gets below fetch them from the
        // server.
        cached.initCache();

        assertEquals("a", cached.get(a, null).getTitle());
        assertEquals(Arrays.asList("a", "b"), titles(cached.get(new URI[] { a, b }, null)));
        // Request count after the first round of gets; the second round must add nothing to it.
        int asked = requests.size();
        assertEquals("a", cached.get(a, null).getTitle());
        assertEquals(Arrays.asList("a", "b"), titles(cached.get(new URI[] { a, b }, null)));
        assertEquals(asked, requests.size());

        Media change = new Media();
        change.setId(a);
        change.setTitle("a2");
        other.update(change);
        // The new title shows up only after the notification evicts the entry; the next get then
        // refetches, which is the single extra request checked below.
        waitUntil(() -> "a2".equals(cached.get(a, null).getTitle()));
        assertEquals(asked + 1, requests.size());
        // After b is deleted, a get of both ids returns only a2.
        other.delete(b);
        waitUntil(() -> titles(cached.get(new URI[] { a, b }, null)).equals(Arrays.asList("a2")));

        // Once destroyed, the cache can be set up again, empty.
        cached.destroyCache();
        // A cache set up again starts empty: of the two gets of a below, only the first makes a
        // request, and the second is answered from the cache.
        cached.initCache();
        asked = requests.size();
        cached.get(a, null);
        cached.get(a, null);
        assertEquals(asked + 1, requests.size());
    }

    @Test
    public void anIdentityChangeOnAReplacingFactoryClearsTheCache() throws Exception {
        URI a = other.create(media("a")).getId();
        cached.initCache();
        // Same token and account as the default authorization, so gets behave as before until the
        // identity changes.
        StaticAuthorizationHeaderFactory replacing = new StaticAuthorizationHeaderFactory("t1", TestDataServer.ACCOUNT);
        cached.setAuthorization(replacing);
        cached.get(a, null);
        int asked = requests.size();
        // Changing the identity in place on the factory must clear the cache, so the next get goes
        // back to the server.
        replacing.setIdentity("t2", TestDataServer.OTHER_ACCOUNT);
        cached.get(a, null);
        assertEquals(asked + 1, requests.size());
    }

    @Test
    public void aFullCacheEvictsAndGoesOnServing() throws Exception {
        // A cache of at most 3 elements, so the fourth object forces an eviction.
        cached.setCacheOptions(new CacheOptions<Media>("small-" + System.nanoTime(), 3));
        cached.initCache();
        List<URI> ids = new ArrayList<URI>();
        for (String title : Arrays.asList("a", "b", "c", "d")) {
            ids.add(other.create(media(title)).getId());
            assertEquals(title, cached.get(ids.get(ids.size() - 1), null).getTitle());
        }
        // With only 3 held, a get of all four ids still returns every title in id order, fetching
        // whatever was evicted.
        assertEquals(Arrays.asList("a", "b", "c", "d"), titles(cached.get(ids.toArray(new URI[0]), null)));
    }

    @Test
    public void aChangedFieldDefinitionEvictsTheObjectsCarryingItsValues() throws Exception {
        FieldClient fields = new FieldClient(other);
        Field field = new Field();
        field.setFieldName("rating");
        field.setNamespace(NAMESPACE);
        URI fieldId = fields.create(field).getId();
        Media rated = media("rated");
        // Only "rated" holds a value for the rating field; "plain" holds none.
        rated.setCustomValue(NAMESPACE, "rating", "good");
        URI id = other.create(rated).getId();
        URI plain = other.create(media("plain")).getId();
        // Turned on before initCache so the cache also hears of changes to field definitions.
        cached.setFieldEndpointEnabled(true);
        cached.initCache();
        cached.get(id, null);
        cached.get(plain, null);
        int asked = requests.size();

        Field change = new Field();
        change.setId(fieldId);
        change.setTitle("Rating");
        // A change to the field definition is expected to evict the objects that hold values for
        // that field.
        fields.update(change);
        // Gets the rated object until one of those gets sends a request, which shows its cache
        // entry was evicted.
        waitUntil(() -> {
            cached.get(id, null);
            return requests.size() > asked;
        });
        // The refetched object still carries its custom value.
        assertEquals("good", cached.get(id, null).getCustomValues().values().iterator().next());
        cached.get(plain, null);
        // Exactly one request since asked, the refetch of the rated object, so the plain object
        // was still in the cache.
        assertEquals(asked + 1, requests.size());
    }

    @Test
    public void aChangeHeardWhileFetchingIsNotServedStale() {
        // The cache is built directly, without a client, so the loader set below supplies every
        // fetch.
        DataObjectCache<Media> cache = new DataObjectCache<Media>(Media.class, new CacheOptions<Media>("fetch-" + System.nanoTime(), 10), cacheManager);
        URI id = URI.create(server.getBaseUrl() + "data/Media/1");
        List<String> fetched = new ArrayList<String>();
        // Each call adds v0, v1, ... to fetched in turn and returns a Media with that title and
        // the fixed id.
        cache.setByIdEntryFactory((objectId, fields) -> {
            fetched.add("v" + fetched.size());
            // The first fetch removes the entry while it is still loading, as an incoming
            // notification would.
            if (fetched.size() == 1) {
                // The change is heard while the version fetched before it is on its way.
                cache.removeCacheEntry(id);
            }
            Media media = media(fetched.get(fetched.size() - 1));
            media.setId(id);
            return media;
        });
        // The first call returns v0, but v0 must not stay cached because a removal came in during
        // that fetch. The second call fetches again and gets v1. The third is served v1 from the
        // cache; a third fetch would have returned v2.
        assertEquals("v0", cache.getByID(id, null).getTitle());
        assertEquals("v1", cache.getByID(id, null).getTitle());
        assertEquals("v1", cache.getByID(id, null).getTitle());
    }

    private static List<String> titles(Feed<Media> feed) {
        List<String> titles = new ArrayList<String>();
        for (Media media : feed.getEntries()) {
            titles.add(media.getTitle());
        }
        return titles;
    }

    /**
     * Checks the condition every 50 ms for up to 10 seconds and fails the test once the deadline
     * passes. The condition may itself send requests.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out waiting for the change to reach the cache", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }
}
