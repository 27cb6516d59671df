package com.velnodex.admanagement.util;

import android.util.Log;

/**
 * Logging of the SDK. Debug messages belong to categories, each a bit of the debug flags set
 * through {@code Session.SessionProperties.setDebugFlags}; a debug message is logged when one of
 * its category bits is enabled. Warnings and errors are always logged.
 */
public final class YoLog
{
    /** Names of the debug flag bits, lowest bit first. */
    private static final String[] FLAG_NAMES =
        { "PLAYBACK", "LIFECYCLE", "POLLING", "TRACKING", "HEARTBEAT", "", "PAYLOAD", "HTTP", "PODS" };

    private static final String TRACE_TAG = "YoTrace";

    private static volatile int sDebugFlags = 0;

    private YoLog()
    {
    }

    public static void setDebugFlags(final int flags)
    {
        sDebugFlags = flags;
    }

    public static int getDebugFlags()
    {
        return sDebugFlags;
    }

    /**
     * @return the names of the enabled debug flags, separated by '|', or "NONE".
     */
    public static String resolveDebugFlags()
    {
        final StringBuilder names = new StringBuilder();
        for (int bit = 0; bit < FLAG_NAMES.length; bit++)
        {
            if ((sDebugFlags & (1 << bit)) != 0 && !FLAG_NAMES[bit].isEmpty())
            {
                names.append(names.length() == 0 ? "" : "|").append(FLAG_NAMES[bit]);
            }
        }
        return names.length() == 0 ? "NONE" : names.toString();
    }

    /**
     * Logs a debug message if any of the bits of flagMask is an enabled debug flag.
     */
    public static void d(final int flagMask, final String tag, final String msg)
    {
        if ((sDebugFlags & flagMask) != 0)
        {
            Log.d(tag, msg);
        }
    }

    public static void w(final String tag, final String msg)
    {
        Log.w(tag, msg);
    }

    public static void w(final String tag, final String msg, final Throwable t)
    {
        Log.w(tag, msg, t);
    }

    public static void e(final String tag, final String msg)
    {
        Log.e(tag, msg);
    }

    public static void e(final String tag, final String msg, final Throwable t)
    {
        Log.e(tag, msg, t);
    }

    /**
     * Logs a line of the session trace (lifecycle and ad events) when any debug flag is enabled.
     */
    public static void trace(final String msg)
    {
        if (sDebugFlags != 0)
        {
            Log.d(TRACE_TAG, msg);
        }
    }
}
