/*
 * Round-trips ExtensionSample through the profile's field bindings and through the full
 * marshallers in JSON, Atom and RSS form. The two low-level tests write the root object
 * themselves, declare the sample prefix, and let each binding write its own property. They then
 * read the payload back and dispatch each top-level name to the binding found for its namespace
 * and name. The remaining tests go through DefaultMarshallerFactory and check renamed children,
 * maps of structures and namespaces declared per form.
 */
package com.calbeto.data.api.marshalling.extension;

import com.calbeto.data.api.marshalling.DefaultMarshallerFactory;
import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.json.stream.JsonElement;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamReader;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamReaderImpl;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamWriterImpl;
import com.calbeto.data.api.objects.type.Link;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Marshals and unmarshals one value of each kind through the field bindings of the profile, the
 * way the Atom and JSON marshallers do.
 */
public class ExtensionValueBindingTest {

    private static final String NS = "http://xml.calbeto.com/data/test/sample";
    private static final String ATOM = "http://www.w3.org/2005/Atom";
    /**
     * Schema version 1.0.0 is shared by all marshalling and unmarshalling here, so each binding is
     * chosen for that version.
     */
    private static final MarshallingContext CONTEXT = new MarshallingContext(new SchemaVersion(1, 0, 0), false, true);

    @Test
    public void roundTripsEachKindOfValueInJson() throws Exception {
        ExtensionProfile profile = ExtensionProfileManager.getInstance().getExtensionProfile();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JsonStreamWriterImpl writer = new JsonStreamWriterImpl(out, "UTF-8");
        writer.startObject();
        // The prefix must be declared before any value, since the bindings write names such as
        // sample$size that rely on it.
        writer.writeNamespaces(Collections.singletonMap(NS, "sample"));
        // Null is passed as the version here, as in the profile test, and every binding for the
        // class in JSON form writes its property.
        for (FieldBinding binding : profile.getFieldBindings(ExtensionSample.class, null, PayloadForm.JSON)) {
            binding.marshalFrom(createSample(), writer, CONTEXT);
        }
        writer.endObject();
        String json = out.toString("UTF-8");
        // Nested structures keep the namespace prefix on every child key, and source comes out as
        // a nested object.
        assertTrue(json, json.contains("\"sample$size\":{\"sample$width\":3,\"sample$height\":4,\"sample$source\":{"));

        JsonStreamReader reader = new JsonStreamReaderImpl(new ByteArrayInputStream(out.toByteArray()), "UTF-8");
        // Consumes the root ObjectStart so the loop starts at the first property.
        reader.nextElement();
        ExtensionSample copy = new ExtensionSample();
        // Each binding's unmarshalTo must read its whole value, nested objects included, so the
        // next nextElement lands on a sibling or on the root ObjectEnd.
        for (JsonElement element = reader.nextElement(); element.type != JsonElement.Type.ObjectEnd; element = reader.nextElement()) {
            // The prefix is resolved through the namespaces the reader saw in the root object, so
            // the lookup is by URI, not by prefix.
            profile.getFieldBinding(ExtensionSample.class, reader.getNamespace(element.prefix), element.name, null, PayloadForm.JSON)
                    .unmarshalTo(copy, reader);
        }
        assertSample(copy);
    }

    @Test
    public void roundTripsEachKindOfValueInXml() throws Exception {
        ExtensionProfile profile = ExtensionProfileManager.getInstance().getExtensionProfile();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
        // setPrefix and setDefaultNamespace bind the names for the writer; the
        // writeDefaultNamespace and writeNamespace calls below actually emit the declarations on
        // entry.
        writer.setDefaultNamespace(ATOM);
        writer.setPrefix("sample", NS);
        writer.writeStartElement(ATOM, "entry");
        writer.writeDefaultNamespace(ATOM);
        writer.writeNamespace("sample", NS);
        for (FieldBinding binding : profile.getFieldBindings(ExtensionSample.class, null, PayloadForm.ATOM)) {
            binding.marshalFrom(createSample(), writer, CONTEXT);
        }
        writer.writeEndElement();
        writer.close();
        String xml = out.toString("UTF-8");
        // The Atom form of size puts width in an attribute, height as text, and source as an atom
        // link whose rel is the namespace plus #source.
        assertTrue(xml, xml.contains("<sample:size width=\"3\">4<link rel=\"" + NS + "#source\""));

        XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new ByteArrayInputStream(out.toByteArray()));
        // The first nextTag reaches entry and the second reaches its first child; the loop then
        // relies on each unmarshalTo leaving the reader on the next start tag, or on the end tag
        // of entry to stop.
        reader.nextTag();
        reader.nextTag();
        ExtensionSample copy = new ExtensionSample();
        while (reader.isStartElement()) {
            QName name = reader.getName();
            profile.getFieldBinding(ExtensionSample.class, name.getNamespaceURI(), name.getLocalPart(), null, PayloadForm.ATOM)
                    .unmarshalTo(copy, reader);
        }
        assertSample(copy);
    }

    @Test
    public void renamedStructureChildRoundTripsInAtomAndRss() throws Exception {
        for (PayloadForm form : new PayloadForm[] { PayloadForm.ATOM, PayloadForm.RSS }) {
            String payload = marshal(form, createDepotSample());
            // Both Atom and RSS write the width child under the element name wide, and reading
            // must map it back to width.
            assertTrue(payload, payload.contains(":wide>5</"));
            assertEquals(form.name(), Integer.valueOf(5), unmarshal(form, payload).getDepots().get("north").getWidth());
        }
    }

    @Test
    public void mapOfStructuresRoundTripsInJson() throws Exception {
        String payload = marshal(PayloadForm.JSON, createDepotSample());
        // In JSON the map is written under sample$depot with its keys as plain object names, while
        // the structure children keep width rather than wide.
        assertTrue(payload, payload.contains("\"sample$depot\":{\"north\":{\"sample$width\":5,\"sample$height\":6}}"));
        ExtensionSample.Dimensions north = unmarshal(PayloadForm.JSON, payload).getDepots().get("north");
        assertEquals(Arrays.asList(5, 6), Arrays.asList(north.getWidth(), north.getHeight()));
    }

    @Test
    public void namespacesOfEnumAndStructureFormsAreDeclaredInRss() throws Exception {
        // The RSS forms of status and size carry their own namespaces.
        ExtensionSample sample = new ExtensionSample();
        sample.setStatus(ExtensionSample.Status.RETIRED);
        sample.setSize(new ExtensionSample.Dimensions(3, 4, null));
        String payload = marshal(PayloadForm.RSS, sample);
        assertTrue(payload, payload.contains("<st:status>RETIRED</st:status><dim:size>"));
        ExtensionSample copy = unmarshal(PayloadForm.RSS, payload);
        assertEquals(Arrays.asList(ExtensionSample.Status.RETIRED, 3, 4),
                Arrays.asList(copy.getStatus(), copy.getSize().getWidth(), copy.getSize().getHeight()));
    }

    /**
     * Sample with only depots set, so the payload contains just that map.
     */
    private static ExtensionSample createDepotSample() {
        ExtensionSample sample = new ExtensionSample();
        sample.setDepots(Collections.singletonMap("north", new ExtensionSample.Dimensions(5, 6, null)));
        return sample;
    }

    /**
     * A new factory per call; the whole payload is produced from the object and decoded as UTF-8.
     */
    private static String marshal(PayloadForm form, Object object) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DefaultMarshallerFactory().getMarshaller(form).marshal(object, out, CONTEXT);
        return out.toString("UTF-8");
    }

    /**
     * Parses the payload as a single entry of ExtensionSample at the schema version of the shared
     * context.
     */
    private static ExtensionSample unmarshal(PayloadForm form, String payload) throws Exception {
        return new DefaultMarshallerFactory().getUnmarshaller(form)
                .unmarshalEntry(new ByteArrayInputStream(payload.getBytes("UTF-8")), ExtensionSample.class, CONTEXT.getSchemaVersion());
    }

    /**
     * A fresh object per call, so the two sides compared in assertSample never share instances;
     * depots stay null.
     */
    private static ExtensionSample createSample() {
        ExtensionSample sample = new ExtensionSample();
        sample.setLabel("first");
        sample.setStatus(ExtensionSample.Status.RETIRED);
        sample.setSize(new ExtensionSample.Dimensions(3, 4, new Link("http://example.com/a", "A", null, null)));
        sample.setTags(Arrays.asList("a", "b"));
        Map<String, Integer> scores = new LinkedHashMap<String, Integer>();
        scores.put("x", 1);
        scores.put("y", 2);
        sample.setScores(scores);
        return sample;
    }

    /**
     * The source link and the scores map are compared with equals against a new sample; for scores
     * this also checks both keys and values.
     */
    private static void assertSample(ExtensionSample sample) {
        assertEquals("first", sample.getLabel());
        assertEquals(ExtensionSample.Status.RETIRED, sample.getStatus());
        assertEquals(Integer.valueOf(3), sample.getSize().getWidth());
        assertEquals(Integer.valueOf(4), sample.getSize().getHeight());
        assertEquals(createSample().getSize().getSource(), sample.getSize().getSource());
        assertEquals(Arrays.asList("a", "b"), sample.getTags());
        assertEquals(createSample().getScores(), sample.getScores());
    }
}
