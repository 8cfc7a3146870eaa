/*
 * Static helpers shared by time types: millisecond unit constants, inclusive range checks that
 * throw IllegalArgumentException, zero padding, splitting a millisecond count into hour, minute,
 * second and millisecond, and turning fractional-second digits into milliseconds. Callers pass the
 * hour maximum themselves, as Time does with 23, while the minute and second limits come from the
 * constants here.
 */
package com.calbeto.data.api.objects.type;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public abstract class TimeUtils {
    private static final String HOUR = "hour";
    private static final String MINUTE = "minute";
    private static final String SECOND = "second";
    private static final String MILLISECOND = "millisecond";
    private static final int MIN_TIME_PART = 0;

    public static final int MAX_MINUTE = 59;
    public static final int MAX_SECOND = 59;
    public static final int MAX_MILLISECOND = 999;

    public static final int MILLIS_IN_SECOND = 1000;
    public static final int MILLIS_IN_MINUTE = MILLIS_IN_SECOND * 60;
    /**
     * Derived as 60,000 and 3,600,000 milliseconds.
     */
    public static final int MILLIS_IN_HOUR = MILLIS_IN_MINUTE * 60;

    public static void validateHour(long maxHour, long hour) {
        validateTimePart(maxHour, HOUR, hour);
    }

    public static void validateMinute(long maxMinute, long minute) {
        validateTimePart(maxMinute, MINUTE, minute);
    }

    public static void validateSecond(long maxSecond, long second) {
        validateTimePart(maxSecond, SECOND, second);
    }

    public static void validateMillisecond(long maxMillisecond, long millisecond) {
        validateTimePart(maxMillisecond, MILLISECOND, millisecond);
    }

    /**
     * Prepends zeros until the length is reached: (5, 2) gives "05", while a value already that
     * long, such as 123, comes back unchanged.
     */
    public static String leadingZeroPadValue(long value, int length) {
        String valueString = Long.toString(value);
        while(valueString.length() < length) {
            valueString = "0" + valueString;
        }
        return valueString;
    }

    /**
     * Peels off hours, minutes and seconds by division, keeping each remainder, so 3,723,004 gives
     * [1, 2, 3, 4]. Hours are not capped at 23, and a negative input yields negative parts because
     * Java's % keeps the dividend's sign.
     */
    public static long[] millisToParts(long millis) {
        long[] parts = new long[4];
        long remainingMillis = millis;
        parts[0] = remainingMillis / MILLIS_IN_HOUR;
        remainingMillis = remainingMillis % MILLIS_IN_HOUR;
        parts[1] = remainingMillis / MILLIS_IN_MINUTE;
        remainingMillis = remainingMillis % MILLIS_IN_MINUTE;
        parts[2] = remainingMillis / MILLIS_IN_SECOND;
        parts[3] = remainingMillis % MILLIS_IN_SECOND;
        return parts;
    }

    public static int convertFractionalSecondToMilliseconds(String fractionalSecondString) {
        // A null string, meaning no fraction was given, yields 0.
        return fractionalSecondString == null ? 0 : convertFromFractionalSecond(fractionalSecondString);
    }

    /**
     * Converts the digits after the decimal point to milliseconds: "5" gives 500, "1234" gives
     * 123, "1235" gives 124, and "9996" rounds up to 1000.
     */
    private static int convertFromFractionalSecond(String fractionalSecond) {
        String zeroPaddedFractionalSecond = trailingZeroPad(fractionalSecond, 3);
        // Padding only lengthens, so length 3 means one to three digits, read directly: "5"
        // becomes "500", which is 500.
        if(zeroPaddedFractionalSecond.length() == 3) {
            return Integer.valueOf(zeroPaddedFractionalSecond);
        }
        // The leading "1." keeps leading zeros significant, so rounding to 4 digits leaves three
        // after the point. "0456" becomes 1.046, then 46; "9996" becomes 2.000, then 1000.
        String onePlusFraction = "1." + zeroPaddedFractionalSecond;
        BigDecimal fractionToRound = new BigDecimal(onePlusFraction);
        fractionToRound = fractionToRound.round(new MathContext(4, RoundingMode.HALF_UP));
        return fractionToRound.subtract(BigDecimal.ONE).movePointRight(3).intValue();
    }

    private static String trailingZeroPad(String fractionalSecond, int totalLength) {
        while(fractionalSecond.length() < totalLength) {
            fractionalSecond = fractionalSecond + "0";
        }
        return fractionalSecond;
    }

    private static void validateTimePart(long maximum, String part, long value) {
        // Both bounds are inclusive, and the message names the part and its allowed range.
        if(value < MIN_TIME_PART || value > maximum) {
            throw new IllegalArgumentException(String.format("Value for %s must be >= %d and <= %d",
                    part,MIN_TIME_PART, maximum));
        }
    }
}
