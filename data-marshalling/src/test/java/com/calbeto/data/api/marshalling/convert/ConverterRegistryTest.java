/*
 * Checks how ConverterRegistry turns values into strings and back for each PayloadForm. Dates are
 * written as ISO text for Atom, as RFC 822 style text for RSS and as epoch milliseconds for JSON.
 * Numbers, int arrays, booleans, enums and durations are read from their string forms. The
 * registries come from static lookups, so one instance serves every payload of its form.
 */
package com.calbeto.data.api.marshalling.convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;

import org.junit.Test;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.objects.type.Duration;

public class ConverterRegistryTest {

    /** 2012-03-04T13:05:09.250Z; the wire forms drop the milliseconds. */
    private static final Date DATE = new Date(1330866309250L);
    /**
     * DATE with its 250 milliseconds cut off; every parsed date must equal this, since no wire
     * form keeps milliseconds.
     */
    private static final Date DATE_SECONDS = new Date(1330866309000L);

    @Test
    public void datesUseTheFormOfTheirPayload() throws Exception {
        // The default instance formats dates the way the Atom assertions below expect.
        ConverterRegistry atom = ConverterRegistry.getDefaultInstance();
        assertEquals("2012-03-04T13:05:09Z", atom.convertToString(DATE));
        assertEquals(DATE_SECONDS, atom.convertFromString(Date.class, "2012-03-04T13:05:09Z"));

        ConverterRegistry rss = ConverterRegistry.getInstance(PayloadForm.RSS);
        assertEquals("Sun, 04 Mar 2012 13:05:09 GMT", rss.convertToString(DATE));
        assertEquals(DATE_SECONDS, rss.convertFromString(Date.class, "Sun, 04 Mar 2012 13:05:09 GMT"));

        ConverterRegistry json = ConverterRegistry.getInstance(PayloadForm.JSON);
        // JSON writes the epoch milliseconds of the seconds-truncated date, but the next line
        // shows it still reads the ISO text form.
        assertEquals("1330866309000", json.convertToString(DATE));
        assertEquals(DATE_SECONDS, json.convertFromString(Date.class, "2012-03-04T13:05:09Z"));

        // A literal Z is UTC, whatever the JVM's own zone.
        TimeZone zone = TimeZone.getDefault();
        try {
            // The default zone is global JVM state, so the finally block restores it and later
            // tests see the zone they started with.
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            assertEquals(DATE_SECONDS, DateTimeFormat.parse("2012-03-04T13:05:09Z"));
        } finally {
            TimeZone.setDefault(zone);
        }

        // 3723500 ms is written as 3723.5, a count of seconds, and reading "3723.5" must give back
        // an equal Duration.
        Duration duration = Duration.fromMillis(3723500);
        assertEquals("3723.5", json.convertToString(duration));
        assertEquals(duration, json.convertFromString(Duration.class, "3723.5"));
    }

    @Test
    public void numbersArraysBooleansAndEnumsAreReadFromTheirStrings() {
        ConverterRegistry atom = ConverterRegistry.getDefaultInstance();
        // Grouping commas are accepted, so "1,234,567" reads as 1234567.
        assertEquals(1234567, atom.convertFromString(Integer.class, "1,234,567"));
        // A String array fills a primitive int array element by element, each element converted
        // separately.
        assertArrayEquals(new int[] { 1, 2 }, (int[]) atom.convertFromString(int[].class, new String[] { "1", "2" }));
        assertEquals(Boolean.TRUE, atom.convertFromString(Boolean.class, "YES"));
        // The primitive boolean.class is handled like Boolean, and "0" reads as false.
        assertEquals(Boolean.FALSE, atom.convertFromString(boolean.class, "0"));
        assertEquals("RSS", atom.convertToString(PayloadForm.RSS));
        assertEquals(PayloadForm.JSON, atom.convertFromString(PayloadForm.class, "JSON"));
    }

    /** A constant with a body of its own. */
    enum Shade { LIGHT { }, DARK }

    @Test
    public void enumsAreWrittenByNameAndReadWithinTheirAllowedNames() {
        // LIGHT has its own body, so its runtime class is an anonymous subclass of Shade; the
        // converter must still write the constant's name.
        assertEquals("LIGHT", ConverterRegistry.getDefaultInstance().convertToString(Shade.LIGHT));

        // Only ATOM and JSON are allowed names, and ATOM is the fallback for anything else.
        EnumConverter restricted = new EnumConverter(PayloadForm.class, new HashSet<String>(Arrays.asList("ATOM", "JSON")), "ATOM");
        assertEquals(PayloadForm.JSON, restricted.convertFromString("JSON"));
        // RSS is a real PayloadForm constant but is not in the allowed set, so it reads as the
        // ATOM fallback.
        assertEquals(PayloadForm.ATOM, restricted.convertFromString("RSS"));
    }
}
