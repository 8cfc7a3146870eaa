/*
 * Immutable calendar date whose three int fields are checked once against java.time.LocalDate in
 * the constructor, so every instance holds a real date. fromString accepts only the strict
 * four-two-two digit form and passes the parts to that constructor. toString writes the parts back
 * zero-padded, and equals, hashCode and compareTo all work on year, month and day.
 */
package com.calbeto.data.api.objects.type;

import java.io.Serializable;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A calendar date without a time of day or time zone. The string form is the XML Schema date
 * yyyy-MM-dd, e.g. "2012-03-04".
 */
public class DateOnly implements Serializable, Comparable<DateOnly> {
    private static final long serialVersionUID = 6312286204850541906L;

    /**
     * Zero padding makes toString the inverse of fromString for four-digit years; for example,
     * 2012, 3, 4 becomes 2012-03-04.
     */
    private static final String DATE_STRING_TEMPLATE = "%04d-%02d-%02d";

    /**
     * Groups read below: 1 year, 2 month, 3 day.
     */
    private static final String DATE_PATTERN_STRING = "^(\\d{4})-(\\d{2})-(\\d{2})$";
    private static final Pattern DATE_PATTERN = Pattern.compile(DATE_PATTERN_STRING);

    private final int year;
    private final int month;
    private final int day;

    /**
     * Month is 1 to 12. A day the month does not have, such as February 30, throws
     * IllegalArgumentException.
     */
    public DateOnly(int year, int month, int day) {
        try {
            // Called only for its validation and the LocalDate is discarded; for example,
            // 2011-02-29 throws DateTimeException because 2011 is not a leap year.
            LocalDate.of(year, month, day);
        } catch (DateTimeException error) {
            // Rewrapped so that callers, including fromString, see only IllegalArgumentException
            // for a bad date.
            throw new IllegalArgumentException(error.getMessage(), error);
        }
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public static DateOnly fromString(String dateString) {
        Matcher dateMatcher = DATE_PATTERN.matcher(dateString);
        if (!dateMatcher.matches()) {
            throw new IllegalArgumentException("Invalid DateOnly string: " + dateString);
        }
        // The regex guarantees digits, so parseInt cannot fail here. A string that matches but is
        // out of range, such as 2012-13-01, is still rejected by the constructor.
        return new DateOnly(Integer.parseInt(dateMatcher.group(1)), Integer.parseInt(dateMatcher.group(2)),
                Integer.parseInt(dateMatcher.group(3)));
    }

    @Override
    public String toString() {
        return String.format(DATE_STRING_TEMPLATE, year, month, day);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DateOnly other = (DateOnly) o;
        return year == other.year && month == other.month && day == other.day;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal dates hash equally; for example,
        // 2012-03-04 gives (2012*12+3)*31+4 = 748561.
        return (year * 12 + month) * 31 + day;
    }

    /**
     * Compares field by field, so the order is chronological; for example, 2011-12-31 against
     * 2012-01-01 stops at the year and returns -1.
     */
    public int compareTo(DateOnly other) {
        if (year != other.year) {
            return Integer.compare(year, other.year);
        }
        if (month != other.month) {
            return Integer.compare(month, other.month);
        }
        return Integer.compare(day, other.day);
    }
}
