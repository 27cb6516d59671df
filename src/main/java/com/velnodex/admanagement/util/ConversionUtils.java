package com.velnodex.admanagement.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Conversions of the strings found in VAST/VMAP and JSON analytic data.
 */
public final class ConversionUtils
{
    /** VAST time format HH:MM:SS with optional milliseconds (.mmm) */
    private static final Pattern TIME_PATTERN = Pattern.compile("(\\d+):([0-5]?\\d):([0-5]?\\d)(?:\\.(\\d{1,3}))?");

    private ConversionUtils()
    {
    }

    /**
     * Converts a VAST time string "HH:MM:SS" or "HH:MM:SS.mmm" to milliseconds.
     *
     * @return the time in milliseconds, or -1 if the string is not a valid time.
     */
    public static int timeStringtoMillis(final String time)
    {
        return timeStringtoMillis(time, -1);
    }

    /**
     * Converts a VAST time string "HH:MM:SS" or "HH:MM:SS.mmm" to milliseconds.
     *
     * @return the time in milliseconds, or defaultValue if the string is not a valid time.
     */
    public static int timeStringtoMillis(final String time, final int defaultValue)
    {
        if (time == null)
        {
            return defaultValue;
        }
        final Matcher m = TIME_PATTERN.matcher(time.trim());
        if (!m.matches())
        {
            return defaultValue;
        }
        final String fraction = m.group(4) == null ? "0" : (m.group(4) + "00").substring(0, 3);
        return ((Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 60
                + Integer.parseInt(m.group(3))) * 1000 + Integer.parseInt(fraction);
    }

    /** @return the integer value of the string, or null if it is not one. */
    public static Integer toInteger(final String value)
    {
        try
        {
            return Integer.valueOf(value.trim());
        }
        catch (final RuntimeException e)
        {
            return null;
        }
    }

    /** @return the double value of the string, or null if it is not one. */
    public static Double toDouble(final String value)
    {
        try
        {
            return Double.valueOf(value.trim());
        }
        catch (final RuntimeException e)
        {
            return null;
        }
    }

    /** @return the float value of the string, or null if it is not one. */
    public static Float toFloat(final String value)
    {
        try
        {
            return Float.valueOf(value.trim());
        }
        catch (final RuntimeException e)
        {
            return null;
        }
    }
}
