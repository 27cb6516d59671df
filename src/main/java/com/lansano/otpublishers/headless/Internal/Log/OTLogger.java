package com.lansano.otpublishers.headless.Internal.Log;

import android.util.Log;

/**
 * The SDK's log: off until {@link #setLevel(int)} names the lowest android.util.Log priority to print.
 */
public final class OTLogger {
    private static int level = Log.ASSERT + 1;

    private OTLogger() {
    }

    public static void setLevel(int lowestPriority) {
        level = lowestPriority;
    }

    public static void log(String tag, int priority, String message) {
        if (priority >= level) {
            Log.println(priority, tag, message);
        }
    }
}
