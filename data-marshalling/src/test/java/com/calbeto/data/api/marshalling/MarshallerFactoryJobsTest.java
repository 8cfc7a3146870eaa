/*
 * Round-trip tests of the factory's marshallers and unmarshallers. Each test writes objects
 * through getMarshaller for a PayloadForm into bytes, reads them back with getUnmarshaller for the
 * same form and compares values. Most tests loop over every PayloadForm value and put the form's
 * name in each assertion message, so a failure shows which form broke. The marshal, in, field and
 * assertSameField helpers fix the UTF-8 encoding, the sample field and the fields compared.
 */
package com.calbeto.data.api.marshalling;

import com.calbeto.data.api.exception.MidStreamException;
import com.calbeto.data.api.marshalling.notification.NotificationUnmarshaller;
import com.calbeto.data.api.objects.DataObject;
import com.calbeto.data.api.objects.Entry;
import com.calbeto.data.api.objects.Feed;
import com.calbeto.data.api.objects.FieldInfo;
import com.calbeto.data.api.objects.type.Link;
import com.calbeto.data.field.api.data.objects.DataType;
import com.calbeto.data.field.api.data.objects.Field;
import com.calbeto.data.notification.api.objects.ModificationMethod;
import com.calbeto.data.notification.api.objects.Notification;
import com.calbeto.module.exception.BadParameterException;
import com.calbeto.module.exception.RuntimeServiceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The marshalling jobs as a caller runs them: through DefaultMarshallerFactory, in each payload form.
 */
public class MarshallerFactoryJobsTest {

    /**
     * Passed both in each MarshallingContext and to each unmarshal call, so writing and reading
     * use the same schema version.
     */
    private static final SchemaVersion VERSION = new SchemaVersion(1, 0, 0);
    /**
     * Namespace for the sample fields and for the custom values under the bk prefix.
     */
    private static final String NS = "http://example.com/book";

    /**
     * One factory serves every test; each marshaller or unmarshaller is fetched anew per call.
     */
    private final MarshallerFactory factory = new DefaultMarshallerFactory();

    /**
     * Concrete feed type to pass to unmarshalFeed as the class to build.
     */
    public static class FieldFeed extends Feed<Field> {
    }

    public static class BookFeed extends Feed<Book> {
    }

    /** A field whose title cannot be read, so marshalling fails in the middle of its entry. */
    public static class BrokenField extends Field {
        @Override
        public String getTitle() {
            throw new IllegalStateException("store went away");
        }
    }

    /** A caller's own data object, carrying custom values only. */
    public static class Book extends DataObject {
    }

    @Test
    public void fieldEntryAndFeedComeBackEqualInEachForm() throws Exception {
        // Each form must give back a single entry and a two-entry feed with equal fields and the
        // entries in their original order.
        for (PayloadForm form : PayloadForm.values()) {
            Field field = field("color", DataType.String);
            assertSameField(form, field, unmarshaller(form).unmarshalEntry(in(marshal(form, field, false)), Field.class, VERSION));

            FieldFeed feed = new FieldFeed();
            feed.setEntries(Arrays.asList(field("color", DataType.String), field("size", DataType.Integer)));
            FieldFeed copy = unmarshaller(form).unmarshalFeed(in(marshal(form, feed, false)), FieldFeed.class, Field.class, VERSION);
            List<Field> entries = copy.getEntries();
            assertEquals(form.name(), 2, entries.size());
            assertSameField(form, feed.getEntries().get(0), entries.get(0));
            assertSameField(form, feed.getEntries().get(1), entries.get(1));
        }
    }

    @Test
    public void atomEntryIsWrittenWholeInItsEncodingAndReadWithAFullAuthor() throws Exception {
        Field field = field("color", DataType.String);
        field.setAuthor("Ann");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Written in ISO-8859-1 through the overload that takes an encoding and decoded with the
        // same charset; the check on the ending shows the whole entry was written.
        factory.getMarshaller(PayloadForm.ATOM).marshal(field, out, new MarshallingContext(VERSION, false, false), "ISO-8859-1");
        String payload = out.toString("ISO-8859-1");
        assertTrue(payload, payload.endsWith("</entry>"));

        // An Atom author may carry a uri and an email beside its name.
        payload = payload.replace("</name>", "</name><uri>http://example.com/ann</uri><email>ann@example.com</email>");
        // Read back with the same encoding; the extra author children must disturb neither the
        // fields nor the author's name.
        Field copy = unmarshaller(PayloadForm.ATOM).unmarshalEntry(
                new ByteArrayInputStream(payload.getBytes("ISO-8859-1")), Field.class, VERSION, "ISO-8859-1");
        assertSameField(PayloadForm.ATOM, field, copy);
        assertEquals("Ann", copy.getAuthor());
    }

    @Test
    public void aPlainEntryReadFromRssSkipsTheDataObjectFieldsOnly() throws Exception {
        Book book = new Book();
        book.setTitle("Dune");
        book.setAdded(new Date(1600000000000L));
        book.setUpdated(new Date(1700000000000L));
        // A Book written as RSS is read as a plain Entry; title and updated must survive, while
        // the Book's added date is not compared.
        Entry copy = unmarshaller(PayloadForm.RSS).unmarshalEntry(in(marshal(PayloadForm.RSS, book, false)), Entry.class, VERSION);
        assertEquals(Arrays.asList("Dune", book.getUpdated()), Arrays.asList(copy.getTitle(), copy.getUpdated()));
    }

    @Test
    public void customValuesKeepTheirPrefixesAndTypesInEachForm() throws Exception {
        Map<String, Object> prices = new TreeMap<String, Object>();
        prices.put("eur", 12L);
        prices.put("usd", 14L);
        Book book = new Book();
        book.setTitle("Dune");
        // Each custom value has a different Java type, and marshal is called with marshalTypes
        // true below so the types can travel with the values.
        book.setCustomValue(new FieldInfo("subtitle", NS, "bk"), "Book one");
        book.setCustomValue(new FieldInfo("pages", NS, "bk"), 412L);
        // 9007199254740993 is 2^53 + 1, which a double cannot hold exactly, so this value compares
        // equal only if no form passes it through a double.
        book.setCustomValue(new FieldInfo("stock", NS, "bk"), new BigDecimal("9007199254740993"));
        book.setCustomValue(new FieldInfo("published", NS, "bk"), new Date(1700000000000L));
        book.setCustomValue(new FieldInfo("inPrint", NS, "bk"), Boolean.TRUE);
        book.setCustomValue(new FieldInfo("site", NS, "bk"), new Link("http://example.com/dune", "Dune", "text/html", "_blank"));
        book.setCustomValue(new FieldInfo("tags", NS, "bk"), Arrays.asList("sf", "classic"));
        book.setCustomValue(new FieldInfo("prices", NS, "bk"), prices);

        for (PayloadForm form : PayloadForm.values()) {
            String payload = marshal(form, book, true);
            // JSON names a custom value as prefix$name and the XML forms use a prefixed element;
            // both must keep the bk prefix given in FieldInfo.
            assertTrue(payload, payload.contains(form == PayloadForm.JSON ? "\"bk$subtitle\"" : "<bk:subtitle"));
            Book copy = unmarshaller(form).unmarshalEntry(in(payload), Book.class, VERSION);
            // Compares the whole custom values map, so every value must come back with its type as
            // well as its content, such as 412L as a Long.
            assertEquals(form + " " + payload, book.getCustomValues(), copy.getCustomValues());
        }
    }

    @Test
    public void feedCountsAreWrittenAndReadInEachForm() throws Exception {
        for (PayloadForm form : PayloadForm.values()) {
            BookFeed feed = new BookFeed();
            feed.setTotalResults(120L);
            feed.setStartIndex(21L);
            feed.setPageSize(20L);
            // An entry count of 0 with no entries checks that a zero count is written and read
            // back rather than dropped.
            feed.setEntryCount(0L);
            String payload = marshal(form, feed, false);
            // pageSize travels under its OpenSearch name in every form.
            assertTrue(payload, payload.contains("itemsPerPage"));
            BookFeed copy = unmarshaller(form).unmarshalFeed(in(payload), BookFeed.class, Book.class, VERSION);
            assertEquals(form.name(), Arrays.asList(120L, 21L, 20L, 0L),
                    Arrays.asList(copy.getTotalResults(), copy.getStartIndex(), copy.getPageSize(), copy.getEntryCount()));
            assertTrue(form.name(), copy.getEntries().isEmpty());
        }
    }

    @Test
    public void errorEntryGivesBackItsCodeAndDescriptionInEachForm() throws Exception {
        for (PayloadForm form : PayloadForm.values()) {
            // The code is given explicitly as 400; the title is expected to be the simple class
            // name of the exception.
            ErrorEntry error = new ErrorEntry(new BadParameterException("no such field"), 400, "corr-7");
            ErrorEntry copy = unmarshaller(form).unmarshalEntry(in(marshal(form, error, false)), ErrorEntry.class, VERSION);
            assertEquals(form.name(), Integer.valueOf(400), copy.getResponseCode());
            assertEquals(form.name(), "no such field", copy.getDescription());
            assertEquals(form.name(), "BadParameterException", copy.getTitle());
            assertEquals(form.name(), "corr-7", copy.getCorrelationId());
        }
    }

    @Test
    public void failureInTheMiddleOfAFeedWritesAnErrorEntryInEachForm() throws Exception {
        for (PayloadForm form : PayloadForm.values()) {
            FieldFeed feed = new FieldFeed();
            // The second entry throws on getTitle after the first entry has already been written.
            feed.setEntries(Arrays.asList(field("color", DataType.String), new BrokenField()));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                factory.getMarshaller(form).marshal(feed, out, new MarshallingContext(VERSION, false, false));
                fail(form.name());
            } catch (MidStreamException e) {
                assertEquals(form.name(), 200, e.getResponseCode());
            }

            // The partial output must still parse as a feed; the failure shows up only when the
            // entries are asked for.
            FieldFeed copy = unmarshaller(form).unmarshalFeed(in(out.toString("UTF-8")), FieldFeed.class, Field.class, VERSION);
            try {
                copy.getEntries();
                fail(form + " " + out);
            } catch (RuntimeException e) {
                // The cause carries code 500 and the message of the original failure, so the
                // marshaller must have written an error entry in place of the broken one.
                RuntimeServiceException serverException = (RuntimeServiceException) e.getCause();
                assertEquals(form.name(), 500, serverException.getResponseCode());
                assertTrue(serverException.getMessage(), serverException.getMessage().contains("store went away"));
            }
        }
    }

    @Test
    public void failureInASingleRssEntryStillEndsTheDocument() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            factory.getMarshaller(PayloadForm.RSS).marshal(new BrokenField(), out, new MarshallingContext(VERSION, false, false));
            fail();
        } catch (MidStreamException expected) {
        }
        // Even after the failure the output closes item, channel and rss, so the document stays
        // well formed.
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").endsWith("</item></channel></rss>"));
    }

    @Test
    public void dynamicFieldValuesKeepTheirTypesOnlyWhenTypesAreMarshalled() throws Exception {
        Field field = new Field();
        // Default and allowed values are untyped Objects, so their Java types survive only if the
        // writer records them.
        field.setDefaultValue(7);
        field.setAllowedValues(new Object[] {1, "two"});
        for (boolean marshalTypes : new boolean[] {true, false}) {
            Field copy = unmarshaller(PayloadForm.ATOM).unmarshalEntry(in(marshal(PayloadForm.ATOM, field, marshalTypes)), Field.class, VERSION);
            // With marshalTypes false the integers come back as strings, while "two" is a string
            // either way.
            assertEquals(marshalTypes ? Arrays.asList(7, 1, "two") : Arrays.asList("7", "1", "two"),
                    Arrays.asList(copy.getDefaultValue(), copy.getAllowedValues()[0], copy.getAllowedValues()[1]));
        }
    }

    @Test
    public void notificationsAreReadWithTheirEntries() throws Exception {
        // Entries use $xmlns to declare the plfield prefix, and plfield$length names the length
        // field in that namespace; the second notification has no oldEntry.
        String json = "[{\"id\":8,\"method\":\"put\",\"type\":\"http://xml.calbeto.com/data/object/Field\","
                + "\"entry\":{\"$xmlns\":{\"plfield\":\"http://xml.calbeto.com/data/object/Field\"},\"id\":\"urn:field:1\",\"plfield$length\":30},"
                + "\"oldEntry\":{\"$xmlns\":{\"plfield\":\"http://xml.calbeto.com/data/object/Field\"},\"plfield$length\":20}},"
                + "{\"id\":9,\"method\":\"delete\",\"type\":\"http://xml.calbeto.com/data/object/Field\","
                + "\"entry\":{\"id\":\"urn:field:1\"}},"
                // The type may come after the entry.
                + "{\"id\":10,\"method\":\"put\",\"entry\":{\"id\":\"urn:field:2\"},\"type\":\"http://xml.calbeto.com/data/object/Field\"}]";

        List<Notification> notifications = new NotificationUnmarshaller().unmarshal(in(json));

        assertEquals(3, notifications.size());
        Notification put = notifications.get(0);
        assertEquals(Long.valueOf(8), put.getId());
        assertEquals(ModificationMethod.put, put.getMethod());
        assertEquals(Integer.valueOf(30), ((Field) put.getEntry()).getLength());
        assertEquals(Integer.valueOf(20), ((Field) put.getOldEntry()).getLength());
        Notification delete = notifications.get(1);
        assertEquals(ModificationMethod.delete, delete.getMethod());
        assertEquals(URI.create("urn:field:1"), delete.getEntry().getId());
        // A delete without oldEntry leaves it null.
        assertNull(delete.getOldEntry());
        Notification typeLast = notifications.get(2);
        assertEquals(URI.create("urn:field:2"), typeLast.getEntry().getId());
        assertEquals("http://xml.calbeto.com/data/object/Field", typeLast.getObjectType());
    }

    private Unmarshaller unmarshaller(PayloadForm form) {
        return factory.getUnmarshaller(form);
    }

    /**
     * Uses the overload without an encoding and decodes the bytes as UTF-8, the encoding these
     * tests assume when none is given.
     */
    private String marshal(PayloadForm form, Object object, boolean marshalTypes) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        factory.getMarshaller(form).marshal(object, out, new MarshallingContext(VERSION, marshalTypes, false));
        return out.toString("UTF-8");
    }

    private static InputStream in(String payload) throws Exception {
        return new ByteArrayInputStream(payload.getBytes("UTF-8"));
    }

    /**
     * Fills each field that assertSameField compares, with fixed values, so two fields made with
     * the same name and type are equal.
     */
    private static Field field(String name, DataType dataType) {
        Field field = new Field();
        field.setId(URI.create("urn:field:" + name));
        field.setGuid("guid-" + name);
        field.setTitle(name);
        field.setOwnerId(URI.create("urn:owner:1"));
        field.setUpdated(new Date(1700000000000L));
        field.setVersion(3L);
        field.setFieldName(name);
        field.setNamespace(NS);
        field.setDataType(dataType);
        field.setLength(20);
        field.setAllowedValues(new Object[] {"a", "b"});
        field.setNotifyChanges(true);
        return field;
    }

    private static void assertSameField(PayloadForm form, Field expected, Field actual) {
        // equals alone would not show which field differs, so the listed getters are also compared
        // as lists; allowed values are wrapped in lists because arrays compare by identity.
        assertEquals(form.name(), expected, actual);
        assertEquals(form.name(),
                Arrays.asList(expected.getId(), expected.getGuid(), expected.getTitle(), expected.getOwnerId(), expected.getUpdated(),
                        expected.getVersion(), expected.getDataType(), expected.getLength(), Arrays.asList(expected.getAllowedValues()),
                        expected.getNotifyChanges()),
                Arrays.asList(actual.getId(), actual.getGuid(), actual.getTitle(), actual.getOwnerId(), actual.getUpdated(),
                        actual.getVersion(), actual.getDataType(), actual.getLength(), Arrays.asList(actual.getAllowedValues()),
                        actual.getNotifyChanges()));
    }
}
