package com.calbeto.data.api.objects.type;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A non-negative length of time with millisecond precision. Unlike Time, hours do not wrap at 24.
 * The string form is hours:minutes:seconds, e.g. "0:05:00" or "26:00:01.250"; equality, hashing
 * and ordering all go through toMillis.
 */
public class Duration implements Serializable, Comparable<Duration> {
    private static final long serialVersionUID = -3128848617364528610L;

    private static final String BASE_STRING_TEMPLATE = "%d:%s:%s";
    private static final String MILLISECOND_STRING_TEMPLATE = ".%s";

    /**
     * Groups read below: 1 hours, 2 minutes, 4 seconds, 6 fraction of a second. Accepts e.g.
     * "1:30", "100:30:15" or "0:00:01.5"; the hours are unbounded.
     */
    private static final String DURATION_PATTERN_STRING = "^(\\d+):(\\d{2})(:(\\d{2})(\\.(\\d+))?)?$";
    private static final Pattern DURATION_PATTERN = Pattern.compile(DURATION_PATTERN_STRING);
    private static final int PATTERN_HOUR_INDEX = 1;
    private static final int PATTERN_MINUTE_INDEX = 2;
    private static final int PATTERN_SECOND_INDEX = 4;
    private static final int PATTERN_FRACTION_INDEX = 6;

    /**
     * The largest hour count whose milliseconds still fit in a long.
     */
    private static final long MAX_HOURS = Long.MAX_VALUE / TimeUtils.MILLIS_IN_HOUR - 1;

    private final long milliseconds;

    public Duration(long hours, int minutes, int seconds, int milliseconds) {
        TimeUtils.validateHour(MAX_HOURS, hours);
        TimeUtils.validateMinute(TimeUtils.MAX_MINUTE, minutes);
        TimeUtils.validateSecond(TimeUtils.MAX_SECOND, seconds);
        TimeUtils.validateMillisecond(TimeUtils.MAX_MILLISECOND, milliseconds);
        this.milliseconds = (hours * TimeUtils.MILLIS_IN_HOUR) + ((long) minutes * TimeUtils.MILLIS_IN_MINUTE) +
                ((long) seconds * TimeUtils.MILLIS_IN_SECOND) + milliseconds;
    }

    private Duration(long milliseconds) {
        this.milliseconds = milliseconds;
    }

    /**
     * Gives the total length in milliseconds.
     */
    public long toMillis() {
        return milliseconds;
    }

    public static Duration fromMillis(long milliseconds) {
        if (milliseconds < 0) {
            throw new IllegalArgumentException("Must provide non-negative number of milliseconds");
        }
        return new Duration(milliseconds);
    }

    /**
     * Reads the form written by toString. A fraction of a second is rounded to milliseconds.
     */
    public static Duration fromString(String durationString) {
        Matcher durationMatcher = DURATION_PATTERN.matcher(durationString);
        if (!durationMatcher.matches()) {
            throw getBadDurationStringException(durationString);
        }
        String secondString = durationMatcher.group(PATTERN_SECOND_INDEX);
        try {
            long hours = Long.parseLong(durationMatcher.group(PATTERN_HOUR_INDEX));
            int minutes = Integer.parseInt(durationMatcher.group(PATTERN_MINUTE_INDEX));
            int seconds = secondString != null ? Integer.parseInt(secondString) : 0;
            int millis = TimeUtils.convertFractionalSecondToMilliseconds(durationMatcher.group(PATTERN_FRACTION_INDEX));
            // The constructor's range checks throw their own IllegalArgumentException. A fraction
            // that rounds up to a whole second is carried into the seconds.
            return fromMillis(new Duration(hours, minutes, seconds, 0).toMillis() + millis);
        } catch (NumberFormatException error) {
            throw getBadDurationStringException(durationString);
        }
    }

    /**
     * Writes hours unpadded and minutes and seconds as two digits; milliseconds are appended as
     * three digits only when non-zero: 1:05:00, or 0:00:01.500.
     */
    @Override
    public String toString() {
        long[] parts = TimeUtils.millisToParts(milliseconds);
        StringBuilder durationString = new StringBuilder(String.format(BASE_STRING_TEMPLATE, parts[0],
                TimeUtils.leadingZeroPadValue(parts[1], 2), TimeUtils.leadingZeroPadValue(parts[2], 2)));
        if (parts[3] > 0) {
            durationString.append(String.format(MILLISECOND_STRING_TEMPLATE, TimeUtils.leadingZeroPadValue(parts[3], 3)));
        }
        return durationString.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        return milliseconds == ((Duration) o).milliseconds;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(milliseconds);
    }

    public int compareTo(Duration other) {
        return Long.compare(milliseconds, other.milliseconds);
    }

    private static IllegalArgumentException getBadDurationStringException(String invalidValue) {
        return new IllegalArgumentException("Invalid Duration string: " + invalidValue);
    }
}
