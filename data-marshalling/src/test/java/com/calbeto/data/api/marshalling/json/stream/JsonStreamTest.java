package com.calbeto.data.api.marshalling.json.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;

public class JsonStreamTest {

    private static final String NS = "http://xml.calbeto.com/data/object";

    @Test
    public void writtenJsonReadsBack() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JsonStreamWriter writer = new JsonStreamWriterImpl(out, "UTF-8");
        writer.startObject();
        writer.writeNamespaces(Collections.singletonMap(NS, "pl"));
        writer.writeNameValue("title", " say \"hi\"\n\\ caf\u00e9\u0001!\n");
        writer.writeNameValue(NS, "count", 42);
        writer.writeNameValue("ratio", new BigDecimal("-1.5e3"));
        writer.writeNameValue("big", 3000000000L);
        writer.writeNameValue("ok", Boolean.TRUE);
        writer.writeNameValue("none", (String) null);
        writer.startArray("tags");
        writer.writeValue("a");
        writer.writeValue(false);
        writer.endArray();
        writer.startObject(NS, "child");
        writer.endObject();
        writer.endObject();

        JsonStreamReader reader = new JsonStreamReaderImpl(new ByteArrayInputStream(out.toByteArray()), "UTF-8");
        expect(reader, JsonElement.Type.ObjectStart, null, null);
        expect(reader, JsonElement.Type.StringValue, null, "title");
        assertEquals(" say \"hi\"\n\\ caf\u00e9\u0001!\n", reader.getValue());
        expect(reader, JsonElement.Type.NumericValue, "pl", "count");
        assertEquals(NS, reader.getNamespace("pl"));
        assertEquals(Integer.valueOf(42), reader.getValue());
        expect(reader, JsonElement.Type.NumericValue, null, "ratio");
        assertEquals(0, new BigDecimal("-1500").compareTo(reader.<BigDecimal>getValue()));
        expect(reader, JsonElement.Type.NumericValue, null, "big");
        assertEquals(Long.valueOf(3000000000L), reader.getValue());
        expect(reader, JsonElement.Type.BooleanValue, null, "ok");
        assertEquals(Boolean.TRUE, reader.getValue());
        expect(reader, JsonElement.Type.NullValue, null, "none");
        assertNull(reader.getValue());
        expect(reader, JsonElement.Type.ArrayStart, null, "tags");
        expect(reader, JsonElement.Type.StringValue, null, null);
        assertEquals("a", reader.getValue());
        expect(reader, JsonElement.Type.BooleanValue, null, null);
        assertEquals(Boolean.FALSE, reader.getValue());
        expect(reader, JsonElement.Type.ArrayEnd, null, null);
        expect(reader, JsonElement.Type.ObjectStart, "pl", "child");
        expect(reader, JsonElement.Type.ObjectEnd, null, null);
        expect(reader, JsonElement.Type.ObjectEnd, null, null);
        assertNull(reader.nextElement());
    }

    @Test
    public void typesAreScopedToTheirObject() throws Exception {
        String json = "{\"$xmlns\":{\"pl\":\"" + NS + "\"},\"$types\":{\"pl$count\":\"xsd:int\"},"
                + "\"inner\":{\"pl$count\":1},\"pl$count\":2}";
        JsonStreamReader reader = read(json);
        expect(reader, JsonElement.Type.ObjectStart, null, null);
        expect(reader, JsonElement.Type.ObjectStart, null, "inner");
        expect(reader, JsonElement.Type.NumericValue, "pl", "count");
        assertNull(reader.getType(NS, "count"));
        expect(reader, JsonElement.Type.ObjectEnd, null, null);
        expect(reader, JsonElement.Type.NumericValue, "pl", "count");
        assertEquals("xsd:int", reader.getType(NS, "count"));
    }

    @Test
    public void unicodeEscapesReadAsTheirCharacters() throws Exception {
        JsonStreamReader reader = read("{\"s\":\"caf\\u00e9 \\u20ac\"}");
        expect(reader, JsonElement.Type.ObjectStart, null, null);
        expect(reader, JsonElement.Type.StringValue, null, "s");
        assertEquals("caf\u00e9 \u20ac", reader.getValue());
    }

    @Test
    public void commentsAreSkipped() throws Exception {
        JsonStreamReader reader = read("{/* a note **/\"a\":1}");
        expect(reader, JsonElement.Type.ObjectStart, null, null);
        expect(reader, JsonElement.Type.NumericValue, null, "a");
        assertEquals(Integer.valueOf(1), reader.getValue());
    }

    @Test(timeout = 10000)
    public void malformedInputIsRejected() throws Exception {
        String[] malformed = { "{\"a\":1,}", "{\"a\":1", "{\"a\": tru}", "{\"pl$a\":1}", "[1 2]", "/* never closed" };
        for (String json : malformed) {
            JsonStreamReader reader = read(json);
            try {
                while (reader.nextElement() != null) {
                }
                fail("No JsonFormatException for " + json);
            } catch (JsonFormatException expected) {
            }
        }
    }

    private static JsonStreamReader read(String json) {
        return new JsonStreamReaderImpl(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), "UTF-8");
    }

    private static void expect(JsonStreamReader reader, JsonElement.Type type, String prefix, String name) throws Exception {
        JsonElement element = reader.nextElement();
        assertEquals(type, element.type);
        assertEquals(prefix, element.prefix);
        assertEquals(name, element.name);
    }
}
