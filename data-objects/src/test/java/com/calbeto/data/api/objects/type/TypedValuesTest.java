/*
 * Round-trip tests for the string forms of Time, Duration and DateOnly. Each test parses a string
 * and either prints it back or compares it with a directly built value. Each also checks inputs
 * that the parsers must reject with IllegalArgumentException.
 */
package com.calbeto.data.api.objects.type;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class TypedValuesTest {

    @Test
    public void timeReadsAndWritesItsWireForm() {
        assertEquals("9:05:07", Time.fromString("9:05:07").toString());
        assertEquals("21:30", Time.fromString("9:30 pm").toString());
        assertEquals("0:15", Time.fromString("12:15 AM").toString());
        assertEquals(Time.fromString("13:00"), Time.fromString("1 PM"));
        assertRejected(() -> Time.fromString("9:5"));
        assertRejected(() -> Time.fromString("24:00"));
    }

    @Test
    public void durationReadsAndWritesItsWireForm() {
        assertEquals("26:00:01.250", Duration.fromString("26:00:01.250").toString());
        // The omitted seconds default to zero, and toString always writes them.
        assertEquals("1:30:00", Duration.fromString("1:30").toString());
        assertEquals(Duration.fromMillis(1500), Duration.fromString("0:00:01.5"));
        // A fraction of 1.9996 seconds rounds to 2000 ms, so it carries into a whole second.
        assertEquals(Duration.fromMillis(2000), Duration.fromString("0:00:01.9996"));
        assertRejected(() -> Duration.fromString("1:60:00"));
        assertRejected(() -> Duration.fromString("PT1H"));
        assertRejected(() -> Duration.fromMillis(-1));
    }

    @Test
    public void dateOnlyReadsAndWritesItsWireForm() {
        assertEquals("2012-03-04", DateOnly.fromString("2012-03-04").toString());
        assertEquals(-1, DateOnly.fromString("2011-12-31").compareTo(DateOnly.fromString("2012-01-01")));
        // This string matches the pattern but fails in the constructor, because 2011 has no
        // February 29.
        assertRejected(() -> DateOnly.fromString("2011-02-29"));
        assertRejected(() -> DateOnly.fromString("2012-3-4"));
    }

    /**
     * Takes a Runnable so each parse can be passed as a lambda. A parse that returns normally
     * reaches fail, whose AssertionError is not caught here.
     */
    private static void assertRejected(Runnable parse) {
        try {
            parse.run();
            fail("Expected IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
        }
    }
}
