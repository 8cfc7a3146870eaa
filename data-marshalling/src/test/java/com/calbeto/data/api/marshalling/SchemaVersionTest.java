/*
 * Checks that SchemaVersion.fromString accepts dots or hyphens between parts, fills missing parts
 * with zero, orders versions part by part as numbers, and rejects a mix of separators, a fourth
 * part and the empty string.
 */
package com.calbeto.data.api.marshalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SchemaVersionTest {

    @Test
    public void versionsParseAndOrder() {
        assertEquals(new SchemaVersion(1, 2, 3), SchemaVersion.fromString("1-2-3"));
        assertEquals(new SchemaVersion(3, 1, 0), SchemaVersion.fromString("3.1"));
        // An empty leading part reads as zero, so ".1" gives 0.1.0, even though an entirely empty
        // string is rejected below.
        assertEquals(new SchemaVersion(0, 1, 0), SchemaVersion.fromString(".1"));
        assertEquals("2.0.0", SchemaVersion.fromString("2").toString());

        // The minor parts compare as numbers, 10 against 9, so 1.10 sorts above 1.9.9 even though
        // "1.10" sorts below "1.9.9" as text.
        assertTrue(SchemaVersion.fromString("1.10").compareTo(SchemaVersion.fromString("1.9.9")) > 0);
        assertTrue(SchemaVersion.fromString("1.2.3").compareTo(SchemaVersion.fromString("2.0")) < 0);
        assertEquals(0, SchemaVersion.fromString("1.2").compareTo(SchemaVersion.fromString("1-2-0")));

        // Each string must throw IllegalArgumentException; fail is reached only if parsing returns
        // normally.
        for (String bad : new String[] { "1.2-3", "1.2.3.4", "" }) {
            try {
                SchemaVersion.fromString(bad);
                fail("Accepted " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
