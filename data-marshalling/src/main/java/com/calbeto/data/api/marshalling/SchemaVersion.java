package com.calbeto.data.api.marshalling;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a schema version as a numeric representation and can be sorted to determine if a version is lower or higher.
 */
public class SchemaVersion implements Comparable<SchemaVersion>
{
    /**
     * Group 3 captures the first separator, and \3 makes the second separator match it, so "1.2.3"
     * and "1-2-3" parse but "1.2-3" does not. The anchors reject any trailing or leading text.
     */
    public static final String VERSION_REGEX = "^(\\d+)(([-._])(\\d+))?(\\3(\\d+))?$";

    private static final Pattern SCHEMA_PATTERN = Pattern.compile(VERSION_REGEX);

    /**
     * These indexes count the capturing groups of VERSION_REGEX, so adding or removing a group in
     * the regex shifts them.
     */
    private static final int MAJOR_GROUP = 1;
    private static final int MINOR_GROUP = 4;
    private static final int SUB_MINOR_GROUP = 6;

    private int majorVersion;
    private int minorVersion;
    private int subMinorVersion;

    /**
     * Constructs a <code>SchemaVersion</code> based on the three version arguments passed in.
     * The arguments may be zero if not specified.
     *
     * @param majorVersion the major version. Must be non-negative, indicates non-backwards-compatible API changes.
     * @param minorVersion the minor version. Must be non-negative, indicates backwards-compatible API additions.
     * @param subMinorVersion the sub-minor version. Must be non-negative, indicates API-compatible bug fixes and changes.
     */
    public SchemaVersion(int majorVersion, int minorVersion, int subMinorVersion)
    {
        if (majorVersion < 0 || minorVersion < 0 || subMinorVersion < 0)
        {
            throw new IllegalArgumentException("No argument may be negative");
        }

        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.subMinorVersion = subMinorVersion;
    }

    public int getMajorVersion()
    {
        return majorVersion;
    }

    public int getMinorVersion()
    {
        return minorVersion;
    }

    public int getSubMinorVersion()
    {
        return subMinorVersion;
    }

    @Override
    public int compareTo(SchemaVersion obj)
    {
        // Both operands are non-negative because the constructor rejects negatives, so the
        // difference cannot overflow and its sign orders the versions.
        int comparison = majorVersion - obj.majorVersion;
        if (comparison == 0)
        {
            comparison = minorVersion - obj.minorVersion;
        }
        if (comparison == 0)
        {
            comparison = subMinorVersion - obj.subMinorVersion;
        }
        return comparison;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof SchemaVersion))
        {
            return false;
        }
        SchemaVersion otherVersion = (SchemaVersion) obj;
        return majorVersion == otherVersion.majorVersion &&
               minorVersion == otherVersion.minorVersion &&
               subMinorVersion == otherVersion.subMinorVersion;
    }

    @Override
    public int hashCode()
    {
        // Agrees with equals because it uses the same three fields. Example: 1.2.3 gives
        // (1*31+2)*31+3 = 1026.
        int hashCode = majorVersion;
        hashCode = hashCode * 31 + minorVersion;
        hashCode = hashCode * 31 + subMinorVersion;
        return hashCode;
    }

    @Override
    public String toString()
    {
        // Always prints three parts, so "3.1" parses and prints back as "3.1.0".
        return String.format("%d.%d.%d", majorVersion, minorVersion, subMinorVersion);
    }

    /**
     * Parses the specified <code>schemaVersion</code> from the given string.
     * <p>
     * Supported format is based on regular expression: <code>^(\d+)(([-._])(\d+))?(\3(\d+))?$</code>
     * Where omitted minor and sub-minor components are treated as zero. A leading '.' is treated
     * as a zero major version. If the string does not match the above pattern, an
     * <code>{@link IllegalArgumentException}</code> is thrown.
     *
     * <p>
     * Example forms:<pre>
     *   1-2-3
     *   3.1
     *   2.1.1
     *   7_3_1
     *   .1
     * </pre>
     *
     * @param schemaVersion is a string representation of a schema version.
     * @return a SchemaVersion representation of the provided values
     * @throws IllegalArgumentException if not a valid schema format
     */
    public static SchemaVersion fromString(String schemaVersion)
    {
        // The length check keeps charAt from failing on an empty string, which then fails the
        // match below. ".1" becomes "0.1", which parses to 0.1.0. A null argument throws at
        // length().
        if (schemaVersion.length() > 0 && schemaVersion.charAt(0) == '.')
        {
            schemaVersion = '0' + schemaVersion;
        }
        Matcher matcher = SCHEMA_PATTERN.matcher(schemaVersion);

        // Because the pattern is anchored, find() accepts only a match of the whole string.
        if (!matcher.find())
        {
            throw new IllegalArgumentException(String.format("Provided version string does mot match schema pattern: %s", schemaVersion));
        }

        // A digit run beyond int range makes parseInt throw NumberFormatException, which is itself
        // an IllegalArgumentException.
        int major = Integer.parseInt(matcher.group(MAJOR_GROUP));

        String minorMatch = matcher.group(MINOR_GROUP);
        // Groups that did not take part in the match are null, so an omitted minor or sub-minor
        // part becomes 0.
        int minor = minorMatch == null ? 0 : Integer.parseInt(minorMatch);

        String subMinorMatch = matcher.group(SUB_MINOR_GROUP);
        int subMinor = subMinorMatch == null ? 0 : Integer.parseInt(subMinorMatch);

        return new SchemaVersion(major, minor, subMinor);
    }
}
