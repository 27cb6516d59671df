package com.brimerix.unifiedsender.logging

import android.util.Log

/**
 * [Logger] class which is responsible for logging the following levels of information:
 *  - Verbose
 *  - Debug
 *  - Info
 *  - Warn
 *  - Error
 *
 * @constructor the constructor requires a [clazz] name and optionally an [appName]
 *
 * Example usage:
 *
 * private val logger = Logger(DefaultCli::class.java.simpleName)
 * logger.debug("loadComplete", "loadStreamRequest: $loadStreamRequest")
 *
 * @param clazz the name of the class utilising [Logger]
 * @param appName set this to override the out of the box '*UnifiedSender*'
 */
class Logger(clazz: String, appName: String? = null) {

    /**
     * The tag is built once per instance, e.g. Logger("DefaultCli") gives
     * "UnifiedSender::DefaultCli".
     */
    private val prefix = appName ?: "UnifiedSender"
    private val separator = "::"
    private val logTag = prefix + separator + clazz

    /**
     * logLevel is shared by every Logger instance. A message is written only when its level number
     * is at or above logLevel, so the default of 5 lets only warn and error through.
     */
    companion object {
        /**
         * Log level controls the verbosity of log output.
         *
         * 2 - Verbose
         *
         * 3 - Debug
         *
         * 4 - Info
         *
         * 5 - Warn
         *
         * 6 - Error
         */
        var logLevel: Int = 5
    }

    /**
     * Get log tag including prefix, class and optional function.
     *
     * Example log tag:
     * UnifiedSender::DefaultCli::loadStreamRequestMapper
     *
     * @param function The [String] literal of the function you are logging from.
     * @return The log tag, without the function part when [function] is null or blank.
     */
    private fun getLogTag(function: String? = null): String {
        // Null, empty or whitespace-only function names fall back to the class tag, so the tag
        // never ends in "::".
        return if (function != null && function.isNotBlank()) {
            logTag + separator + function
        } else {
            logTag
        }
    }

    /**
     * verbose log
     *
     * @param function The [String] literal of the function you are logging from (optional).
     * @param message The message you want to log
     */
    fun verbose(function: String?, message: String) {
        // Verbose is level 2, so it is written only when logLevel is 2 or lower.
        if (logLevel > 2) {
            return
        }
        Log.v(getLogTag(function), message)
    }

    /**
     * debug log
     *
     * @param function The [String] literal of the function you are logging from (optional).
     * @param message The message you want to log
     */
    fun debug(function: String?, message: String) {
        if (logLevel > 3) {
            return
        }
        Log.d(getLogTag(function), message)
    }

    /**
     * info log
     *
     * @param function The [String] literal of the function you are logging from (optional).
     * @param message The message you want to log
     */
    fun info(function: String?, message: String) {
        if (logLevel > 4) {
            return
        }
        Log.i(getLogTag(function), message)
    }

    /**
     * warning log
     *
     * @param function The [String] literal of the function you are logging from (optional).
     * @param message The message you want to log
     */
    fun warn(function: String?, message: String) {
        if (logLevel > 5) {
            return
        }
        Log.w(getLogTag(function), message)
    }

    /**
     * error log
     *
     * @param function The [String] literal of the function you are logging from (optional).
     * @param message The message you want to log
     */
    fun error(function: String?, message: String) {
        // Error is level 6, so setting logLevel to 7 or higher silences every level.
        if (logLevel > 6) {
            return
        }
        Log.e(getLogTag(function), message)
    }
}
