package com.calbeto.data.api.marshalling.convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.objects.type.Duration;

public class ConverterRegistryTest {

    /** 2012-03-04T13:05:09.250Z; the wire forms drop the milliseconds. */
    private static final Date DATE = new Date(1330866309250L);
    private static final Date DATE_SECONDS = new Date(1330866309000L);

    @Test
    public void datesUseTheFormOfTheirPayload() {
        ConverterRegistry atom = ConverterRegistry.getDefaultInstance();
        assertEquals("2012-03-04T13:05:09Z", atom.convertToString(DATE));
        assertEquals(DATE_SECONDS, atom.convertFromString(Date.class, "2012-03-04T13:05:09Z"));

        ConverterRegistry rss = ConverterRegistry.getInstance(PayloadForm.RSS);
        assertEquals("Sun, 04 Mar 2012 13:05:09 GMT", rss.convertToString(DATE));
        assertEquals(DATE_SECONDS, rss.convertFromString(Date.class, "Sun, 04 Mar 2012 13:05:09 GMT"));

        ConverterRegistry json = ConverterRegistry.getInstance(PayloadForm.JSON);
        assertEquals("1330866309000", json.convertToString(DATE));
        assertEquals(DATE_SECONDS, json.convertFromString(Date.class, "2012-03-04T13:05:09Z"));
        Duration duration = Duration.fromMillis(3723500);
        assertEquals("3723.5", json.convertToString(duration));
        assertEquals(duration, json.convertFromString(Duration.class, "3723.5"));
    }

    @Test
    public void numbersArraysBooleansAndEnumsAreReadFromTheirStrings() {
        ConverterRegistry atom = ConverterRegistry.getDefaultInstance();
        assertEquals(1234567, atom.convertFromString(Integer.class, "1,234,567"));
        assertArrayEquals(new int[] { 1, 2 }, (int[]) atom.convertFromString(int[].class, new String[] { "1", "2" }));
        assertEquals(Boolean.TRUE, atom.convertFromString(Boolean.class, "YES"));
        assertEquals(Boolean.FALSE, atom.convertFromString(boolean.class, "0"));
        assertEquals("RSS", atom.convertToString(PayloadForm.RSS));
        assertEquals(PayloadForm.JSON, atom.convertFromString(PayloadForm.class, "JSON"));
    }
}
