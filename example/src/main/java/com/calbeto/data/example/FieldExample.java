// Example run against the stand-in for the remote data service, which can't be had here.
package com.calbeto.data.example;

import com.calbeto.authentication.token.api.StaticAuthorizationHeaderFactory;
import com.calbeto.data.api.client.query.Query;
import com.calbeto.data.api.marshalling.DefaultMarshallerFactory;
import com.calbeto.data.api.marshalling.MarshallerFactory;
import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.objects.Feed;
import com.calbeto.data.field.api.client.FieldClient;
import com.calbeto.data.field.api.client.query.ByFieldName;
import com.calbeto.data.field.api.data.objects.DataStructure;
import com.calbeto.data.field.api.data.objects.DataType;
import com.calbeto.data.field.api.data.objects.Field;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates Fields with FieldClient against a running data service (the stand-in DataServer), gets
 * them by id, queries them by field name, updates one, counts them and deletes them, printing
 * what comes back; then prints one Field in each payload form.
 * <p>
 * Arguments: the base URL (default http://localhost:8080/). The token and account are the system
 * properties data.server.token and data.server.account, by default those the server's main knows.
 */
public class FieldExample {

    /**
     * Given to every field the example creates; together with fieldName it forms the field's
     * identity.
     */
    private static final String NAMESPACE = "http://example.com/media";

    public static void main(String[] args) throws Exception {
        String baseUrl = args.length > 0 ? args[0] : "http://localhost:8080/";
        // Either value can be replaced by setting the named system property; otherwise the default
        // shown is sent.
        StaticAuthorizationHeaderFactory authorization = new StaticAuthorizationHeaderFactory(
                System.getProperty("data.server.token", "demo"),
                System.getProperty("data.server.account", "urn:calbeto:account:demo"));
        FieldClient client = new FieldClient(baseUrl, authorization, null);

        List<Field> fields = new ArrayList<Field>();
        fields.add(field("rating", DataType.Integer));
        fields.add(field("genre", DataType.String));
        // Both fields are created in one call. The ids in the returned feed drive every later
        // step, in the order the feed lists them.
        Feed<Field> created = client.create(fields);
        List<URI> ids = new ArrayList<URI>();
        for (Field field : created.getEntries()) {
            System.out.println("created " + field.getId());
            ids.add(field.getId());
        }

        for (URI id : ids) {
            Field field = client.get(id, null);
            System.out.println("got " + describe(field));
        }

        Feed<Field> found = client.getAll(null, new Query[] { new ByFieldName("genre") }, null, null, true);
        // getTotalResults is a Long, so when it is unset the string concatenation prints null.
        System.out.println("by field name 'genre': " + found.getTotalResults() + " found");
        for (Field field : found.getEntries()) {
            System.out.println("  " + describe(field));
        }

        // A new Field carrying only an id and a title. The get that follows prints whatever the
        // service holds after the update.
        Field change = new Field();
        change.setId(ids.get(0));
        change.setTitle("Rating from 1 to 5");
        client.update(change);
        System.out.println("updated " + describe(client.get(ids.get(0), null)));

        System.out.println("count: " + client.countAll(null));

        // Fetched by the second id returned from create, so the payloads below show the service's
        // copy rather than the locally built object.
        Field sample = client.get(ids.get(1), null);
        MarshallerFactory marshallers = new DefaultMarshallerFactory();
        // Marshals the same Field once for each PayloadForm constant, each into a fresh buffer
        // that is decoded as UTF-8 for printing.
        for (PayloadForm form : PayloadForm.values()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            marshallers.getMarshaller(form).marshal(sample, out,
                    new MarshallingContext(SchemaVersion.fromString(client.getSchema()), true, false));
            System.out.println(form + ":");
            System.out.println(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }

        // All created ids are deleted in one call, so the final count is taken after both fields
        // are gone.
        System.out.println("deleted: " + client.delete(ids.toArray(new URI[ids.size()])));
        System.out.println("count: " + client.countAll(null));
    }

    /**
     * Builds an unsaved field whose title and fieldName are both name, in NAMESPACE with prefix ex
     * and a single-value structure. The id is left unset for create to fill in.
     */
    private static Field field(String name, DataType dataType) {
        Field field = new Field();
        field.setTitle(name);
        field.setFieldName(name);
        field.setNamespace(NAMESPACE);
        field.setNamespacePrefix("ex");
        field.setDataType(dataType);
        field.setDataStructure(DataStructure.Single);
        return field;
    }

    private static String describe(Field field) {
        // Any property left unset prints as null, since String.format renders a null argument to
        // %s that way.
        return String.format("%s %s:%s (%s) title=%s version=%s owner=%s", field.getId(), field.getNamespace(),
                field.getFieldName(), field.getDataType(), field.getTitle(), field.getVersion(), field.getOwnerId());
    }
}
