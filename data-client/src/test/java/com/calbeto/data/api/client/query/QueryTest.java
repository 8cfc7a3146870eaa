/*
 * Before each test, creates four media: three as ACCOUNT and gamma as OTHER_ACCOUNT, each with a
 * title, a guid, an optional description and a long rank in a custom field. titles() runs getAll
 * with the given queries, sorted by title ascending, so every check compares an exact ordered list
 * of titles. The field queries go through a FieldClient and count or list field definitions in the
 * same way.
 */
package com.calbeto.data.api.client.query;

import com.calbeto.data.api.Sort;
import com.calbeto.data.api.client.DataServiceClient;
import com.calbeto.data.api.client.TestDataServer;
import com.calbeto.data.api.client.TestDataServer.Media;
import com.calbeto.data.api.objects.Entry;
import com.calbeto.data.api.objects.FieldInfo;
import com.calbeto.data.field.api.client.FieldClient;
import com.calbeto.data.field.api.client.query.ByFieldName;
import com.calbeto.data.field.api.client.query.ByNamespace;
import com.calbeto.data.field.api.client.query.ByQualifiedFieldName;
import com.calbeto.data.field.api.data.objects.Field;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Each query class narrows what the stand-in data service returns as its name says.
 */
public class QueryTest {
    private static final String NS = "http://example.com/media";
    /**
     * Custom field holding the rank, with namespace NS and prefix "ex". The range and or queries
     * take its qualified name.
     */
    private static final FieldInfo RANK = new FieldInfo("rank", NS, "ex");

    @Rule
    public TestDataServer server = new TestDataServer();

    private DataServiceClient<Media> client;
    private URI alpha;

    @Before
    public void createMedia() {
        client = server.mediaClient(server.authorization());
        // alpha's id is kept for the exclude-id query.
        alpha = client.create(media("alpha", "g1", null, 1L)).getId();
        client.create(media("alpine", "g2", null, 2L));
        client.create(media("beta", "g3", "The Second letter", 3L));
        // gamma belongs to the other account, yet getAll as ACCOUNT still returns it, as the
        // checks below show.
        server.mediaClient(server.otherAuthorization()).create(media("gamma", "g4", null, 4L));
    }

    private static Media media(String title, String guid, String description, Long rank) {
        Media media = TestDataServer.media(title);
        media.setGuid(guid);
        media.setDescription(description);
        media.setCustomValue(RANK, rank);
        return media;
    }

    /**
     * Sorting by title fixes the order of results, so the lists can be compared with equals.
     */
    private List<String> titles(Query... queries) {
        List<String> titles = new ArrayList<String>();
        for (Entry entry : client.getAll(null, queries, new Sort[] { new Sort("title", false) }, null, null).getEntries()) {
            titles.add(entry.getTitle());
        }
        return titles;
    }

    @Test
    public void byTitleGuidAndText() {
        assertEquals(Arrays.asList("alpha", "beta"), titles(new ByTitle(Arrays.asList("alpha", "beta"))));
        assertEquals(Arrays.asList("alpha", "alpine"), titles(new ByTitlePrefix("alp")));
        // Each prefix must match: "alpha" starts with "al" but not with "alpi", so only "alpine"
        // passes both.
        assertEquals(Arrays.asList("alpine"), titles(new AndQuery<String>("titlePrefix", Arrays.asList("al", "alpi"))));
        assertEquals(Arrays.asList("beta"), titles(new ByGuid("g3")));
        // "second" finds beta through its description "The Second letter", so the search matches
        // despite the different case.
        assertEquals(Arrays.asList("beta"), titles(new SearchQuery("second")));
        // two queries are ANDed
        assertEquals(Arrays.asList("alpine"), titles(new ByTitlePrefix("al"), new ByGuid("g2")));
    }

    @Test
    public void byIdOwnerDateAndCustomValue() {
        assertEquals(Arrays.asList("gamma"), titles(new ByOwnerId(URI.create(TestDataServer.OTHER_ACCOUNT))));
        // Excluding alpha's id leaves the other three, gamma of the other account included.
        assertEquals(Arrays.asList("alpine", "beta", "gamma"), titles(new ByExcludeId(alpha)));

        Date hourAgo = new Date(System.currentTimeMillis() - 3600000L);
        Date inAnHour = new Date(System.currentTimeMillis() + 3600000L);
        // All four were created inside the window from an hour ago to an hour ahead. A window that
        // ends an hour ago, or the one-argument form starting in an hour, matches nothing.
        assertEquals(4, titles(new ByUpdated(hourAgo, inAnHour)).size());
        assertEquals(0, titles(new ByUpdated(null, hourAgo)).size());
        assertEquals(0, titles(new ByUpdated(inAnHour)).size());

        // Ranks run 1 to 4 in title order alpha, alpine, beta, gamma, so rank 2 is alpine.
        assertEquals(Arrays.asList("alpine"), titles(new ByCustomValue(RANK, 2L)));
        // The same query built by hand: parameter customValue with the qualified field name, then
        // the value.
        assertEquals(Arrays.asList("alpine"),
                titles(new MultiParameterQuery("customValue").addParameter(RANK.toQualifiedName()).addParameter(2L)));
        // A range from 2 with an open upper end matches ranks 2, 3 and 4.
        assertEquals(Arrays.asList("alpine", "beta", "gamma"),
                titles(new ByCustomValue(new RangeQuery<Long>(RANK.toQualifiedName(), 2L, null))));
        OrQuery<Long> oneOrThree = new OrQuery<Long>(RANK.toQualifiedName(), Arrays.asList(1L, 3L));
        assertEquals(Arrays.asList("alpha", "beta"), titles(new ByCustomValue(oneOrThree)));
        // Ranks 1 or 3 that are also at least 2 leave only rank 3, beta.
        assertEquals(Arrays.asList("beta"),
                titles(new ByCustomValue(oneOrThree).and(new RangeQuery<Long>(RANK.toQualifiedName(), 2L, null))));
    }

    @Test
    public void fieldQueries() {
        // Built from the base URL and authorization rather than from a media client.
        FieldClient fields = new FieldClient(server.getBaseUrl(), server.authorization(), null);
        // Two fields named rating in different namespaces, plus genre.
        fields.create(Arrays.asList(field("rating", NS), field("rating", "http://example.com/other"), field("genre", NS)));

        // By name alone both rating fields match; the qualified name below picks only the one in
        // NS.
        assertEquals(2, fields.countAll(new Query[] { new ByFieldName("rating") }));
        assertEquals(1, fields.countAll(new Query[] { new ByNamespace("http://example.com/other") }));
        List<Field> found = fields.getAll(null, new Query[] { new ByQualifiedFieldName(new FieldInfo("rating", NS)) }, null, null, null).getEntries();
        assertEquals(1, found.size());
        assertEquals(NS, found.get(0).getNamespace());
    }

    private static Field field(String name, String namespace) {
        Field field = new Field();
        field.setFieldName(name);
        field.setNamespace(namespace);
        field.setNamespacePrefix("x");
        return field;
    }
}
