/*
 * Loads the shared ExtensionProfile from ExtensionProfileManager and checks what it learned from
 * the extension definitions on the classpath. These include the shipped groups for ErrorEntry and
 * Field and the Sample group that the test tree adds. The profile is looked up by class or by
 * group name, and field order in getValues follows the order of the definitions.
 */
package com.calbeto.data.api.marshalling.extension;

import com.calbeto.data.api.marshalling.ErrorEntry;
import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.namespace.Namespace;
import com.calbeto.data.field.api.data.objects.Field;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class ExtensionProfileManagerTest {

    @Test
    public void loadsTheShippedGroups() throws Exception {
        // getInstance returns the shared manager, so both tests read the same loaded profile.
        ExtensionProfile profile = ExtensionProfileManager.getInstance().getExtensionProfile();

        assertEquals(new SchemaVersion(1, 0, 0), profile.getExtensionGroup(ErrorEntry.class).getHighestVersion());
        // Field has exactly one namespace in Atom form, bound to the plfield prefix.
        assertEquals(Collections.singletonList(new Namespace("plfield", "http://xml.calbeto.com/data/object/Field")),
                profile.getNamespaces(Field.class, PayloadForm.ATOM));
        // The list is compared in order, so reordering the fields in the definition breaks this
        // check; a null version is passed.
        assertEquals(Arrays.asList("fieldName", "namespace", "namespacePrefix", "dataType", "dataStructure", "length",
                        "defaultValue", "allowedValues", "notifyAlways", "notifyChanges", "searchFieldName", "includeInTextSearch"),
                fieldsOf(profile.getValues(Field.class, null)));
    }

    @Test
    public void loadsACallersOwnGroupBesideTheShippedOnes() throws Exception {
        // The group is defined in the test tree's META-INF/pl-marshal/extension.xml.
        ExtensionProfile profile = ExtensionProfileManager.getInstance().getExtensionProfile();

        // assertSame requires the lookup by group name and the lookup by class to return one
        // shared group object, not equal copies.
        assertSame(profile.getExtensionGroup("Sample"), profile.getExtensionGroup(ExtensionSample.class));
        // Both sides are turned into sets, so the order of namespaces returned does not matter,
        // only which three are declared.
        assertEquals(new HashSet<Namespace>(Arrays.asList(new Namespace("sample", "http://xml.calbeto.com/data/test/sample"),
                        new Namespace("st", "http://xml.calbeto.com/data/test/status"),
                        new Namespace("dim", "http://xml.calbeto.com/data/test/dimensions"))),
                new HashSet<Namespace>(profile.getNamespaces(ExtensionSample.class)));
        assertEquals(Arrays.asList("label", "status", "size", "tags", "scores", "depots"),
                fieldsOf(profile.getValues(ExtensionSample.class, new SchemaVersion(1, 0, 0))));
    }

    /**
     * Keeps only the field names of the values, in list order, so whole lists can be compared with
     * assertEquals.
     */
    private static List<String> fieldsOf(List<Value> values) {
        String[] fields = new String[values.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = values.get(i).getField();
        }
        return Arrays.asList(fields);
    }
}
