package com.calbeto.data.field.api.data.objects;

import com.calbeto.data.api.objects.type.DateOnly;
import com.calbeto.data.api.objects.type.Duration;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class DataTypeTest {

    @Test
    public void looksUpByMarshalledFormAndByClass() {
        assertEquals(DataType.Duration, DataType.getByMarshalledForm("duration"));
        assertEquals(DataType.URI, DataType.getByMarshalledForm("URI"));
        assertNull(DataType.getByMarshalledForm("uri"));

        assertEquals(DataType.Date, DataType.getByClassType(DateOnly.class));
        assertEquals(DataType.Duration, DataType.getByClassType(Duration.class));
        assertEquals(DataType.Integer, DataType.getByClassType(java.lang.Integer.class));
        assertEquals(DataType.Decimal, DataType.getByClassType(Double.class));
        assertEquals(DataType.Decimal, DataType.getByClassType(BigDecimal.class));
        assertEquals(DataType.Unknown, DataType.getByClassType(null));
        assertNull(DataType.getByClassType(Timestamp.class));
    }
}
