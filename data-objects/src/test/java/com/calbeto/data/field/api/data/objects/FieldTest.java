/*
 * Tests that a Field, and the FieldInfo it converts to, are identified only by namespace plus
 * field name. Prefix and data type are ignored, and nulls sort first. Also tests that DataType
 * lookups by marshalled form and by Java class return the expected constant, Unknown or null.
 */
package com.calbeto.data.field.api.data.objects;

import com.calbeto.data.api.objects.FieldInfo;
import com.calbeto.data.api.objects.type.DateOnly;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

public class FieldTest {

    /**
     * Sets only the four properties that the identity, ordering and data-type checks below depend
     * on.
     */
    private static Field field(String namespace, String fieldName, String prefix, DataType dataType) {
        Field field = new Field();
        field.setNamespace(namespace);
        field.setFieldName(fieldName);
        field.setNamespacePrefix(prefix);
        field.setDataType(dataType);
        return field;
    }

    @Test
    public void identityIsNamespaceAndNameAndOrderIsNullFirst() {
        Field color = field("http://b", "color", "b", DataType.String);
        // Differs from color only in prefix and data type, which equality, hashing and ordering
        // all ignore.
        Field sameColor = field("http://b", "color", "other", DataType.Integer);
        assertEquals(color, sameColor);
        assertEquals(color.hashCode(), sameColor.hashCode());
        assertEquals(0, color.compareTo(sameColor));
        assertNotEquals(color, field("http://a", "color", "b", DataType.String));

        Field noNamespace = field(null, "z", null, null);
        Field noName = field("http://b", null, null, null);
        Field size = field("http://a", "size", null, null);
        // sameColor compares equal to color, so the TreeSet keeps only the first one added and
        // ends up holding four fields.
        TreeSet<Field> sorted = new TreeSet<Field>(Arrays.asList(color, noName, size, noNamespace, sameColor));
        assertEquals(Arrays.asList(noNamespace, size, noName, color), new ArrayList<Field>(sorted));
    }

    @Test
    public void fieldInfoKeepsFieldIdentity() {
        FieldInfo fromField = field("http://b", "color", "b", DataType.String).toFieldInfo();
        FieldInfo withoutPrefix = new FieldInfo("color", "http://b");
        assertEquals(withoutPrefix, fromField);
        assertEquals(withoutPrefix.hashCode(), fromField.hashCode());
        assertEquals("http://b:color", fromField.toQualifiedName());

        // fromField and withoutPrefix compare equal, so only one survives, and x with its null
        // namespace sorts first.
        List<FieldInfo> sorted = new ArrayList<FieldInfo>(new TreeSet<FieldInfo>(Arrays.asList(
                fromField, new FieldInfo("size", "http://a"), new FieldInfo("x", null), withoutPrefix)));
        assertEquals(Arrays.asList(new FieldInfo("x", null), new FieldInfo("size", "http://a"), withoutPrefix), sorted);
    }

    @Test
    public void dataTypeIsFoundByMarshalledFormAndByClass() {
        assertEquals(DataType.URI, DataType.getByMarshalledForm("URI"));
        // Lookup by marshalled form is case-sensitive, so lowercase uri finds nothing.
        assertNull(DataType.getByMarshalledForm("uri"));

        assertEquals(DataType.Date, DataType.getByClassType(DateOnly.class));
        assertEquals(DataType.Integer, DataType.getByClassType(java.lang.Integer.class));
        assertEquals(DataType.Decimal, DataType.getByClassType(Double.class));
        // A null class yields Unknown, whereas an unmapped class such as Timestamp yields null.
        assertEquals(DataType.Unknown, DataType.getByClassType(null));
        assertNull(DataType.getByClassType(Timestamp.class));
    }
}
