package com.calbeto.data.api.marshalling.extension;

import com.calbeto.data.api.marshalling.ErrorEntry;
import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.namespace.Namespace;
import com.calbeto.data.field.api.data.objects.DataType;
import com.calbeto.data.field.api.data.objects.Field;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class ExtensionProfileManagerTest {

    @Test
    public void loadsTheShippedGroups() throws Exception {
        ExtensionProfile profile = ExtensionProfileManager.getInstance().getExtensionProfile();

        ExtensionGroup errorGroup = profile.getExtensionGroup(ErrorEntry.class);
        assertSame(errorGroup, profile.getExtensionGroup("ErrorEntry"));
        assertEquals(new SchemaVersion(1, 0, 0), errorGroup.getHighestVersion());
        // Atom and RSS need exactly one ErrorEntry namespace; JSON members are unprefixed.
        Namespace errorNamespace = new Namespace("plerror", "http://xml.calbeto.com/data/error");
        assertEquals(Collections.singletonList(errorNamespace), profile.getNamespaces(ErrorEntry.class, PayloadForm.ATOM));
        assertEquals(Collections.singletonList(errorNamespace), profile.getNamespaces(ErrorEntry.class, PayloadForm.RSS));
        assertNotNull(profile.getFieldBinding(ErrorEntry.class, null, "isException", null, PayloadForm.JSON));
        assertEquals(Integer.class, valueFor(profile, ErrorEntry.class, "responseCode").getFieldType());

        ExtensionGroup fieldGroup = profile.getExtensionGroup(Field.class);
        assertEquals("Field", fieldGroup.getName());
        assertEquals(Collections.singletonList(new Namespace("plfield", "http://xml.calbeto.com/data/object/Field")),
                profile.getNamespaces(Field.class, PayloadForm.ATOM));
        assertEquals(Arrays.asList("fieldName", "namespace", "namespacePrefix", "dataType", "dataStructure", "length",
                        "defaultValue", "allowedValues", "notifyAlways", "notifyChanges", "searchFieldName", "includeInTextSearch"),
                fieldsOf(profile.getValues(Field.class, null)));
        assertEquals(DataType.class, valueFor(profile, Field.class, "dataType").getFieldType());
        assertEquals(Object[].class, valueFor(profile, Field.class, "allowedValues").getFieldType());
        assertNotNull(profile.getFieldBinding(Field.class, "http://xml.calbeto.com/data/object/Field", "allowedValues",
                null, PayloadForm.ATOM));
    }

    @Test
    public void loadsACallersOwnGroupBesideTheShippedOnes() throws Exception {
        // The group is defined in the test tree's META-INF/pl-marshal/extension.xml.
        ExtensionProfile profile = ExtensionProfileManager.getInstance().getExtensionProfile();

        ExtensionGroup sampleGroup = profile.getExtensionGroup("Sample");
        assertSame(sampleGroup, profile.getExtensionGroup(ExtensionSample.class));
        assertNotNull(profile.getExtensionGroup(ErrorEntry.class));
        assertEquals(Collections.singletonList(new Namespace("sample", "http://xml.calbeto.com/data/test/sample")),
                profile.getNamespaces(ExtensionSample.class));
        assertEquals(Arrays.asList("label", "status", "size", "tags", "scores"),
                fieldsOf(profile.getValues(ExtensionSample.class, new SchemaVersion(1, 0, 0))));
        assertEquals(ExtensionSample.Status.class, valueFor(profile, ExtensionSample.class, "status").getFieldType());
    }

    private static Value valueFor(ExtensionProfile profile, Class type, String field) throws Exception {
        for (Value value : profile.getValues(type, null)) {
            if (field.equals(value.getField())) {
                return value;
            }
        }
        return null;
    }

    private static List<String> fieldsOf(List<Value> values) {
        String[] fields = new String[values.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = values.get(i).getField();
        }
        return Arrays.asList(fields);
    }
}
