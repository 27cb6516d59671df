package com.lansano.otpublishers.headless.Internal.Helper;

import com.lansano.otpublishers.headless.Internal.Log.OTLogger;

public final class LogHelper {
    private LogHelper() {
    }

    /** Logs a message followed by the exception's message. */
    public static void log(String message, Exception e, String tag, int level) {
        OTLogger.log(tag, level, message + e.getMessage());
    }
}
