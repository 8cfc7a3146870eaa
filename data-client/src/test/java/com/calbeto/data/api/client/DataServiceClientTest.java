/*
 * Runs each test twice, once with JSON and once with Atom payloads, against a fresh in-process
 * data server that the TestDataServer rule starts before and stops after every test. Each test
 * gets its client through client(), which sets the payload form under test, then drives create,
 * get, update, delete, count and query calls and checks what comes back. The server restarts for
 * each test, so the store starts empty and every expected count or total depends only on the
 * objects created inside that test.
 */
package com.calbeto.data.api.client;

import com.calbeto.data.api.Range;
import com.calbeto.data.api.Sort;
import com.calbeto.data.api.client.TestDataServer.Media;
import com.calbeto.data.api.client.query.ByTitle;
import com.calbeto.data.api.client.query.Query;
import com.calbeto.data.api.exception.ObjectNotFoundException;
import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.objects.Entry;
import com.calbeto.data.api.objects.Feed;
import com.calbeto.data.field.api.client.FieldClient;
import com.calbeto.data.field.api.data.objects.Field;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

import static com.calbeto.data.api.client.TestDataServer.media;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * DataServiceClient and FieldClient against the stand-in data service, in JSON and in Atom.
 */
@RunWith(Parameterized.class)
public class DataServiceClientTest {

    /**
     * The name pattern puts the payload form into each test's display name, so a failure shows
     * whether JSON or Atom broke.
     */
    @Parameters(name = "{0}")
    public static Object[] forms() {
        return new Object[] { PayloadForm.JSON, PayloadForm.ATOM };
    }

    /**
     * The Parameterized runner fills this in with one element of forms() before each test, which
     * is why the field must be public.
     */
    @Parameter
    public PayloadForm form;

    /**
     * As a JUnit rule it wraps every test method and parameter, so each one gets a new server with
     * an empty store.
     */
    @Rule
    public TestDataServer server = new TestDataServer();

    /**
     * Each client made here authenticates with token t1 as ACCOUNT and uses the payload form under
     * test. A fresh client per call keeps settings from carrying over between tests.
     */
    private DataServiceClient<Media> client() {
        DataServiceClient<Media> client = server.mediaClient(server.authorization());
        client.setPayloadForm(form);
        return client;
    }

    /**
     * Keeps the feed's order, so comparing the list checks both which entries came back and in
     * what order.
     */
    private static List<String> titles(Feed<? extends Entry> feed) {
        List<String> titles = new ArrayList<String>();
        for (Entry entry : feed.getEntries()) {
            titles.add(entry.getTitle());
        }
        return titles;
    }

    @Test
    public void createGetUpdateExistsAndDelete() {
        DataServiceClient<Media> client = client();
        URI id = client.create(media("a")).getId();
        // The new id must sit under the client's request URL followed by a slash.
        assertTrue(id.toString(), id.toString().startsWith(client.getRequestUrl() + "/"));

        Media got = client.get(id, null);
        assertEquals("a", got.getTitle());
        // An ID maps to the same path whether it or the base URL uses https.
        DataServiceClient<Media> secure = DataServiceClient.newClient(server.getBaseUrl().replaceFirst("http", "https"), server.authorization(), Media.class);
        assertEquals(client.prepareIDForURI(id), secure.prepareIDForURI(id));
        assertEquals(client.prepareIDForURI(id), client.prepareIDForURI(URI.create(id.toString().replaceFirst("http", "https"))));
        // The owner the server records is the account tied to the token that created the object.
        assertEquals(URI.create(TestDataServer.ACCOUNT), got.getOwnerId());

        // the update merges: the title stays, the description is added
        Media change = new Media();
        change.setId(id);
        change.setDescription("first");
        client.update(change);
        got = client.get(id, null);
        assertEquals("a", got.getTitle());
        assertEquals("first", got.getDescription());
        // After the create and one update, the version is expected to be 2.
        assertEquals(Long.valueOf(2), got.getVersion());

        assertTrue(client.existsById(id));
        // delete(id) returns how many objects it removed, here 1.
        assertEquals(1, client.delete(id));
        assertFalse(client.existsById(id));
    }

    @Test
    public void getAllWithRangeSortAndCount() {
        DataServiceClient<Media> client = client();
        // The returned feed lists the created entries in the order they were sent, so index 0 is c
        // and index 1 is a.
        Feed<Media> created = client.create(Arrays.asList(media("c"), media("a"), media("b")));
        URI c = created.getEntries().get(0).getId();
        URI a = created.getEntries().get(1).getId();

        // Sorted by title ascending, the order is a, b, c. Range (2, 3) is 1-based and inclusive,
        // so it picks b and c. The final true asks for counts, which gives totalResults 3 and an
        // entryCount of 2 for the page.
        Feed<Media> page = client.getAll(null, null, new Sort[] { new Sort("title", false) }, new Range(2, 3), true);
        assertEquals(Arrays.asList("b", "c"), titles(page));
        assertEquals(Long.valueOf(3), page.getTotalResults());
        assertEquals(Long.valueOf(2), page.getEntryCount());

        // Descending by title gives c, b, a. A null start with an end of 1 keeps only the first
        // entry, c, and only the title field is requested.
        page = client.getAll(new String[] { "title" }, null, new Sort[] { new Sort("title", true) }, new Range(null, 1), null);
        assertEquals(Arrays.asList("c"), titles(page));

        assertEquals(3, client.countAll(null));
        // countIds counts only the listed ids, 2 of the 3 objects.
        assertEquals(2, client.countIds(new URI[] { a, c }, null));
        // A get by an id array returns entries in the order of the ids given, c before a.
        assertEquals(Arrays.asList("c", "a"), titles(client.get(new URI[] { c, a }, null)));
    }

    @Test
    public void getOwnedAndDeleteByQuery() {
        DataServiceClient<Media> mine = client();
        // Second client with token t2 as OTHER_ACCOUNT, on the same server and store.
        DataServiceClient<Media> theirs = server.mediaClient(server.otherAuthorization());
        theirs.setPayloadForm(form);
        mine.create(Arrays.asList(media("a"), media("b")));
        theirs.create(media("a"));

        // getOwned returns only the two objects of ACCOUNT and leaves out the "a" created by the
        // other account.
        assertEquals(Arrays.asList("a", "b"), titles(mine.getOwned(null, null, new Sort[] { new Sort("title", false) }, null, null)));
        assertEquals(1, theirs.countOwned(null));

        // Deleting by title "a" removes both "a" objects, the other account's as well, so it
        // returns 2 and only "b" remains.
        assertEquals(2, mine.delete(new Query[] { new ByTitle("a") }));
        assertEquals(1, mine.countAll(null));
    }

    @Test
    public void fieldClientCreatesUpdatesGetsCountsAndDeletes() {
        // Built from the media client; the field ids it creates lie under data/Media/Field/ of the
        // base URL, as checked below.
        FieldClient fields = new FieldClient(client());
        Feed<Field> created = fields.create(Arrays.asList(field("rating"), field("genre")));
        URI rating = created.getEntries().get(0).getId();
        URI genre = created.getEntries().get(1).getId();
        assertTrue(rating.toString(), rating.toString().startsWith(server.getBaseUrl() + "data/Media/Field/"));

        Field change = new Field();
        change.setId(rating);
        change.setTitle("Rating");
        fields.update(change);
        Field got = fields.get(rating, null);
        assertEquals("Rating", got.getTitle());
        // The namespace set at creation is kept through an update that sent only the id and title.
        assertEquals("http://example.com/media", got.getNamespace());

        assertEquals(2, fields.countAll(null));
        // Deleting by an id array returns the number of fields removed.
        assertEquals(2, fields.delete(new URI[] { rating, genre }));
        assertEquals(0, fields.countAll(null));
    }

    @Test
    public void serverErrorsComeBackAsTheirExceptions() {
        DataServiceClient<Media> client = client();
        URI id = client.create(media("a")).getId();
        client.delete(id);
        try {
            // A get of a deleted id must throw ObjectNotFoundException; reaching fail() means no
            // error was raised.
            client.get(id, null);
            fail();
        } catch (ObjectNotFoundException expected) {
        }
    }

    /**
     * Builds an unsaved field with no id, a name and a fixed namespace and prefix; create gives it
     * its id.
     */
    private static Field field(String name) {
        Field field = new Field();
        field.setFieldName(name);
        field.setNamespace("http://example.com/media");
        field.setNamespacePrefix("ex");
        return field;
    }
}
