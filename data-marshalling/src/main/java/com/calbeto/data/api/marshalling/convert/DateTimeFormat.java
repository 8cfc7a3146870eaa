/*
 * Parses a date-time string by trying a fixed, ordered list of SimpleDateFormat patterns and
 * returning the first result that consumes the whole input. The list starts with the
 * RFC822Constants timestamp pattern. It then holds every pairing of the five date parts with the
 * 24-hour time parts, without and with a zone suffix, then the same for the 12-hour parts, and
 * ends with three ISO-style patterns. parse runs parseDate over that list, and getAvailableFormats
 * hands out the same array. Because the first full match wins, the order of the array decides
 * which reading an ambiguous string gets.
 */
package com.calbeto.data.api.marshalling.convert;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeFormat {

	/**
	 * Date parts, each joined with no separator in front of a time part; index 0 to 4 are
	 * referenced by position below, so reordering this array silently changes every combined
	 * pattern.
	 */
	private static final String[] COMMON_DATE_FORMATS = new String[] {
        "yyyy-MM-dd",
        "yyyyMMdd",
        "dd MMM yy",
        "M/dd/yy",
        "EEE, d MMM yy"
	};

    /**
     * Each time part begins with its own separator, either a space or a quoted literal T, so plain
     * concatenation after a date part yields a valid pattern such as "yyyy-MM-dd'T'H:mm:ss". The
     * variants with milliseconds come first in each pair.
     */
    private static final String[] COMMON_24HOUR_FORMATS = new String[] {
        " H:mm:ss.SSS",
        " H:mm:ss",
        "'T'H:mm:ss.SSS",
        "'T'H:mm:ss"
    };

    /**
     * Same shapes as the 24-hour parts but with h and the am/pm marker aa, so the input must carry
     * a marker after the seconds.
     */
    private static final String[] COMMON_12HOUR_FORMATS = new String[] {
        " h:mm:ss.SSS aa",
        " h:mm:ss aa",
        "'T'h:mm:ss.SSS aa",
        "'T'h:mm:ss aa"
    };

    /**
     * Appended directly after the time part with no space, so the zone text must follow the
     * seconds or marker immediately.
     */
    private static final String TIME_ZONE_FORMATS = "z";

	/**
	 * 84 patterns: 1 RFC 822, 40 built on 24-hour times and 40 on 12-hour times (5 date parts by 4
	 * time parts, each without and then with zone), and 3 fixed ones. Zone-less patterns come
	 * before zoned ones because a zone-less pattern only parses a prefix of a zoned input, which
	 * the full-length check in parseDate rejects.
	 */
	private static final String[] dateFormats = new String[] {
		 RFC822Constants.RFC822_TIMESTAMP_FORMAT,

	        COMMON_DATE_FORMATS[0] + COMMON_24HOUR_FORMATS[0],
	        COMMON_DATE_FORMATS[1] + COMMON_24HOUR_FORMATS[0],
	        COMMON_DATE_FORMATS[2] + COMMON_24HOUR_FORMATS[0],
	        COMMON_DATE_FORMATS[3] + COMMON_24HOUR_FORMATS[0],
	        COMMON_DATE_FORMATS[4] + COMMON_24HOUR_FORMATS[0],

	        COMMON_DATE_FORMATS[0] + COMMON_24HOUR_FORMATS[1],
	        COMMON_DATE_FORMATS[1] + COMMON_24HOUR_FORMATS[1],
	        COMMON_DATE_FORMATS[2] + COMMON_24HOUR_FORMATS[1],
	        COMMON_DATE_FORMATS[3] + COMMON_24HOUR_FORMATS[1],
	        COMMON_DATE_FORMATS[4] + COMMON_24HOUR_FORMATS[1],

	        COMMON_DATE_FORMATS[0] + COMMON_24HOUR_FORMATS[2],
	        COMMON_DATE_FORMATS[1] + COMMON_24HOUR_FORMATS[2],
	        COMMON_DATE_FORMATS[2] + COMMON_24HOUR_FORMATS[2],
	        COMMON_DATE_FORMATS[3] + COMMON_24HOUR_FORMATS[2],
	        COMMON_DATE_FORMATS[4] + COMMON_24HOUR_FORMATS[2],

	        COMMON_DATE_FORMATS[0] + COMMON_24HOUR_FORMATS[3],
	        COMMON_DATE_FORMATS[1] + COMMON_24HOUR_FORMATS[3],
	        COMMON_DATE_FORMATS[2] + COMMON_24HOUR_FORMATS[3],
	        COMMON_DATE_FORMATS[3] + COMMON_24HOUR_FORMATS[3],
	        COMMON_DATE_FORMATS[4] + COMMON_24HOUR_FORMATS[3],

	        COMMON_DATE_FORMATS[0] + COMMON_24HOUR_FORMATS[0] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[1] + COMMON_24HOUR_FORMATS[0] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[2] + COMMON_24HOUR_FORMATS[0] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[3] + COMMON_24HOUR_FORMATS[0] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[4] + COMMON_24HOUR_FORMATS[0] + TIME_ZONE_FORMATS,

	        COMMON_DATE_FORMATS[0] + COMMON_24HOUR_FORMATS[1] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[1] + COMMON_24HOUR_FORMATS[1] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[2] + COMMON_24HOUR_FORMATS[1] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[3] + COMMON_24HOUR_FORMATS[1] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[4] + COMMON_24HOUR_FORMATS[1] + TIME_ZONE_FORMATS,

	        COMMON_DATE_FORMATS[0] + COMMON_24HOUR_FORMATS[2] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[1] + COMMON_24HOUR_FORMATS[2] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[2] + COMMON_24HOUR_FORMATS[2] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[3] + COMMON_24HOUR_FORMATS[2] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[4] + COMMON_24HOUR_FORMATS[2] + TIME_ZONE_FORMATS,

	        COMMON_DATE_FORMATS[0] + COMMON_24HOUR_FORMATS[3] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[1] + COMMON_24HOUR_FORMATS[3] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[2] + COMMON_24HOUR_FORMATS[3] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[3] + COMMON_24HOUR_FORMATS[3] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[4] + COMMON_24HOUR_FORMATS[3] + TIME_ZONE_FORMATS,

	        COMMON_DATE_FORMATS[0] + COMMON_12HOUR_FORMATS[0],
	        COMMON_DATE_FORMATS[1] + COMMON_12HOUR_FORMATS[0],
	        COMMON_DATE_FORMATS[2] + COMMON_12HOUR_FORMATS[0],
	        COMMON_DATE_FORMATS[3] + COMMON_12HOUR_FORMATS[0],
	        COMMON_DATE_FORMATS[4] + COMMON_12HOUR_FORMATS[0],

	        COMMON_DATE_FORMATS[0] + COMMON_12HOUR_FORMATS[1],
	        COMMON_DATE_FORMATS[1] + COMMON_12HOUR_FORMATS[1],
	        COMMON_DATE_FORMATS[2] + COMMON_12HOUR_FORMATS[1],
	        COMMON_DATE_FORMATS[3] + COMMON_12HOUR_FORMATS[1],
	        COMMON_DATE_FORMATS[4] + COMMON_12HOUR_FORMATS[1],

	        COMMON_DATE_FORMATS[0] + COMMON_12HOUR_FORMATS[2],
	        COMMON_DATE_FORMATS[1] + COMMON_12HOUR_FORMATS[2],
	        COMMON_DATE_FORMATS[2] + COMMON_12HOUR_FORMATS[2],
	        COMMON_DATE_FORMATS[3] + COMMON_12HOUR_FORMATS[2],
	        COMMON_DATE_FORMATS[4] + COMMON_12HOUR_FORMATS[2],

	        COMMON_DATE_FORMATS[0] + COMMON_12HOUR_FORMATS[3],
	        COMMON_DATE_FORMATS[1] + COMMON_12HOUR_FORMATS[3],
	        COMMON_DATE_FORMATS[2] + COMMON_12HOUR_FORMATS[3],
	        COMMON_DATE_FORMATS[3] + COMMON_12HOUR_FORMATS[3],
	        COMMON_DATE_FORMATS[4] + COMMON_12HOUR_FORMATS[3],

	        COMMON_DATE_FORMATS[0] + COMMON_12HOUR_FORMATS[0] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[1] + COMMON_12HOUR_FORMATS[0] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[2] + COMMON_12HOUR_FORMATS[0] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[3] + COMMON_12HOUR_FORMATS[0] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[4] + COMMON_12HOUR_FORMATS[0] + TIME_ZONE_FORMATS,

	        COMMON_DATE_FORMATS[0] + COMMON_12HOUR_FORMATS[1] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[1] + COMMON_12HOUR_FORMATS[1] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[2] + COMMON_12HOUR_FORMATS[1] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[3] + COMMON_12HOUR_FORMATS[1] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[4] + COMMON_12HOUR_FORMATS[1] + TIME_ZONE_FORMATS,

	        COMMON_DATE_FORMATS[0] + COMMON_12HOUR_FORMATS[2] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[1] + COMMON_12HOUR_FORMATS[2] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[2] + COMMON_12HOUR_FORMATS[2] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[3] + COMMON_12HOUR_FORMATS[2] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[4] + COMMON_12HOUR_FORMATS[2] + TIME_ZONE_FORMATS,

	        COMMON_DATE_FORMATS[0] + COMMON_12HOUR_FORMATS[3] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[1] + COMMON_12HOUR_FORMATS[3] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[2] + COMMON_12HOUR_FORMATS[3] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[3] + COMMON_12HOUR_FORMATS[3] + TIME_ZONE_FORMATS,
	        COMMON_DATE_FORMATS[4] + COMMON_12HOUR_FORMATS[3] + TIME_ZONE_FORMATS,

		 	"yyyy-MM-dd'T'HH:mm:ss'Z'SSS",
		 	"yyyy-MM-dd'T'HH:mmz",
	        "yyyy-MM-dd'T'HH:mm:ss'Z'"
	};

	/**
	 * Throws ParseException when no pattern matches the whole string, and IllegalArgumentException
	 * for a null value.
	 */
	public static Date parse( String value) throws ParseException {
		return parseDate( value, dateFormats);
	}

	/**
	 * Returns the array that parse uses, not a copy, so a write into it changes what later calls
	 * accept.
	 */
	public static String[] getAvailableFormats()
	{
		return dateFormats;
	}

	// Tries each pattern in turn; a pattern matches only if it consumes the whole string
	private static Date parseDate( String value, String[] parsePatterns) throws ParseException {
	    // Null input raises IllegalArgumentException, not ParseException, so a caller catching
	    // only ParseException must rule out null first, as DateTimeFromStringConverter does.
	    if (value == null || parsePatterns == null) {
	        throw new IllegalArgumentException ("Date and Patterns must not be null");
	    }
	    // A single parser is reused. applyPattern keeps its default locale, and the time zone is
	    // set for each pattern: the ones ending in a literal 'Z' read UTC, and the other zone-less
	    // patterns read times in the JVM default zone.
	    SimpleDateFormat parser = null;
	    // parse(String, ParsePosition) advances this index on success, so it must be reset before
	    // each pattern or the next attempt would start mid-string.
	    ParsePosition pos = new ParsePosition(0);
	    for (int i = 0; i < parsePatterns.length; i++) {
	        // The parser is only created when index 0 runs; an empty pattern array skips the loop
	        // and reaches the ParseException.
	        if (i == 0) {
	            parser = new SimpleDateFormat(parsePatterns[0]);
	        } else {
	            parser.applyPattern(parsePatterns[i]);
	        }
	        // The test is a substring match on the quoted 'Z', so patterns using the z letter keep
	        // the default zone here and take the zone from the parsed text instead.
	        parser.setTimeZone(parsePatterns[i].contains("'Z'") ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
	        pos.setIndex(0);
	        Date date = parser.parse(value, pos);
	        // Example: an input with seconds but no fraction fails " H:mm:ss.SSS" (null, the dot
	        // is missing), then matches " H:mm:ss" only if nothing follows the seconds; with a
	        // trailing zone, that pattern stops early, the index check fails, and the zoned
	        // variant is tried later.
	        if (date != null && pos.getIndex() == value.length()) {
	            return date;
	        }
	    }
	    // Error offset is -1 because the failure spans all patterns, not one position.
	    throw new ParseException("Unable to parse the date: " + value, -1);
	}
}
