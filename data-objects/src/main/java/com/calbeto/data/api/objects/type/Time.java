/*
 * Holds a time of day as hour, minute, second and millisecond, with no date or zone. Instances
 * come from the constructors, from fromMillis, which splits a count with TimeUtils.millisToParts,
 * or from fromString, which parses 12- or 24-hour text. Hour, minute and second checks go through
 * TimeUtils, with 23 as the top hour. Equality, hashing and ordering all reduce a Time to
 * toMillis, so equal totals act as one value in sets, maps and sorting.
 */
package com.calbeto.data.api.objects.type;

import java.io.Serializable;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Time implements Serializable, Comparable {
    private static final long serialVersionUID = 8409168296123618632L;

    private static final String BASE_STRING_TEMPLATE = "%d:%s";
    private static final String SECOND_STRING_TEMPLATE = ":%s";

    /**
     * Groups by opening parenthesis: 1 hour, 3 minute, 5 second, 7 fractional digits, and 9 AM or
     * PM in any letter case after optional spaces. Group 7 is matched but never read, so
     * "1:02:03.5" parses with millisecond 0.
     */
    private static final String TIME_PATTERN_STRING = "^(\\d{1,2})(:(\\d{2}))?(:(\\d{2})(\\.(\\d{1,}))?)?(\\s*(([Aa][Mm])|([Pp][Mm])))?$";
    private static final Pattern TIME_PATTERN = Pattern.compile(TIME_PATTERN_STRING);
    private static final int PATTERN_HOUR_INDEX = 1;
    private static final int PATTERN_MINUTE_INDEX = 3;
    private static final int PATTERN_SECOND_INDEX = 5;
    private static final int PATTERN_AMPM_INDEX = 9;
    private static final String AM = "AM";
    private static final String PM = "PM";

    private static final int MAX_HOUR = 23;
    /**
     * 23*3,600,000 + 59*60,000 + 59*1,000 + 999 = 86,399,999, the last millisecond of a day.
     */
    private static final int MAX_MILLIS_IN_24HOUR = (MAX_HOUR * TimeUtils.MILLIS_IN_HOUR) +
            (TimeUtils.MAX_MINUTE * TimeUtils.MILLIS_IN_MINUTE) +
            (TimeUtils.MAX_SECOND * TimeUtils.MILLIS_IN_SECOND) + TimeUtils.MAX_MILLISECOND;

    private int hour;
    private int minute;
    private int second;
    private int millisecond;

    public Time() {
        // Defaults to the client's local time.
        Date date = new Date();
        // Millisecond stays at its default 0, and these Date getters read the JVM's default time
        // zone.
        this.hour = date.getHours();
        this.minute = date.getMinutes();
        this.second = date.getSeconds();
    }

    /**
     * No range checks here; fromMillis bounds its input before calling this.
     */
    public Time(int hour, int minute, int second, int millisecond) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.millisecond = millisecond;
    }

    public Time(int hour, int minute) {
        this(hour,minute,0);
    }

    /**
     * Java requires the delegating call first, so the ranges are checked after the fields are set;
     * bad input still throws before the caller gets the object.
     */
    public Time(int hour, int minute, int second) {
        this(hour,minute,second,0);
        validateHour(hour);
        validateMinute(minute);
        validateSecond(second);
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        validateHour(hour);
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        validateMinute(minute);
        this.minute = minute;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        validateSecond(second);
        this.second = second;
    }

    protected int getMillisecond() {
        return millisecond;
    }

    protected void setMillisecond(int millisecond) {
        this.millisecond = millisecond;
    }

    @Override
    public String toString() {
        // Hour unpadded and minute two digits: Time(9, 5) gives "9:05" and Time(14, 5, 7) gives
        // "14:05:07". Seconds appear only when nonzero and milliseconds never, so the text parses
        // back with fromString but loses any millisecond.
        StringBuilder timeString = new StringBuilder(String.format(BASE_STRING_TEMPLATE,
                getHour(),TimeUtils.leadingZeroPadValue(getMinute(),2)));

        if(second > 0 ) {
            timeString.append(String.format(SECOND_STRING_TEMPLATE, TimeUtils.leadingZeroPadValue(getSecond(), 2)));
        }
        return timeString.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Time time = (Time) o;
        // Equal when toMillis agrees, so the millisecond part counts even though toString hides
        // it.
        return toMillis() == time.toMillis();
    }

    @Override
    public int hashCode() {
        return new Long(this.toMillis()).hashCode();
    }

    public int compareTo(Object o) {
        Time otherTime = (Time) o;
        // Subtracting two toMillis values, each computed in int range, cannot overflow a long; a
        // non-Time argument throws ClassCastException.
        long diff = this.toMillis() - otherTime.toMillis();
        if(diff < 0) {
            return -1;
        } else if(diff > 0) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Gives the millisecond value of the time, including the millisecond part.
     * @return the absolute millisecond value
     */
    public long toMillis() {
        // Computed in int, which fits for in-range parts since 23 hours is 82,800,000, then
        // widened. Example: 1:02:03.004 gives 3,600,000 + 120,000 + 3,000 + 4 = 3,723,004.
        return (hour * TimeUtils.MILLIS_IN_HOUR) + (minute * TimeUtils.MILLIS_IN_MINUTE) +
                (second * TimeUtils.MILLIS_IN_SECOND) + millisecond;
    }

    public static Time fromMillis(long milliseconds) {
        // Bounding to 0..86,399,999 keeps every part in range; 3,723,004 becomes 1, 2, 3, 4.
        if(milliseconds >=0 && milliseconds <= MAX_MILLIS_IN_24HOUR) {
            long[] timeParts = TimeUtils.millisToParts(milliseconds);
            return new Time((int) timeParts[0], (int) timeParts[1], (int) timeParts[2], (int) timeParts[3]);
        } else {
            throw new IllegalArgumentException("Must provide non-negative number of milliseconds less than or equal to a " +
                    "single 24 hour period");
        }
    }

    public static Time fromString(String timeString) {
        Matcher timeMatcher = TIME_PATTERN.matcher(timeString);
        if(timeMatcher.find()) {
            String hourString = timeMatcher.group(PATTERN_HOUR_INDEX);
            String minuteString = timeMatcher.group(PATTERN_MINUTE_INDEX);
            String secondString =timeMatcher.group(PATTERN_SECOND_INDEX);
            String amPm = timeMatcher.group(PATTERN_AMPM_INDEX);

            // If minute isn't specified, then second can't be either.
            if(minuteString == null && secondString != null) {
                throw getBadTimeStringException(timeString);
            }

            try {
                int hour = Integer.parseInt(hourString);
                // "12 AM" gives 0, "12 PM" stays 12 and "1 pm" gives 13; "13 PM" becomes 25 and
                // the constructor's hour check rejects it.
                if(amPm != null) {
                    if(amPm.equalsIgnoreCase(AM) && hour == 12) {
                        hour = 0; // 12AM is hour 0
                    } else if(amPm.equalsIgnoreCase(PM) && hour != 12) {
                        hour += 12;
                    }
                }
                // Missing parts default to 0, so "7" parses as 7:00.
                int minute = minuteString != null ? Integer.parseInt(minuteString) : 0;
                int second = secondString != null ? Integer.parseInt(secondString) : 0;
                return new Time(hour, minute, second);
            } catch(NumberFormatException error) {
                throw getBadTimeStringException(timeString);
            }
        } else {
            throw getBadTimeStringException(timeString);
        }
    }

    private static IllegalArgumentException getBadTimeStringException(String invalidValue) {
        throw new IllegalArgumentException("Invalid Time string: " + invalidValue);
    }

    private void validateHour(long hourValue) {
        TimeUtils.validateHour(MAX_HOUR, hourValue);
    }

    private void validateMinute(long minuteValue) {
        TimeUtils.validateMinute(TimeUtils.MAX_MINUTE, minuteValue);
    }

    private void validateSecond(long secondValue) {
        TimeUtils.validateSecond(TimeUtils.MAX_SECOND,secondValue);
    }

}
