/*
 * Logs messages under a fixed tag, and each level method funnels through reportLogMessage. A
 * message is written only when ignoreLevel is set or the global Log.level value is at most the
 * message level's value.
 */
package com.npaw.extensions

import com.npaw.core.util.extensions.Log

class Logger(
    private val tag: String,

    /**
     * If set to true, the logs will be reported even if their logging level is less severe than [Log.level].
     */
    private val ignoreLevel: Boolean = false
) {
    private fun reportLogMessage(logLevel: Log.Level, message: String) {
        if (ignoreLevel || Log.level.value <= logLevel.value) {
            logLevel.log(tag, message)
        }
    }

    fun debug(message: String) {
        reportLogMessage(Log.Level.DEBUG, message)
    }

    fun error(message: String) {
        reportLogMessage(Log.Level.ERROR, message)
    }

    fun info(message: String) {
        reportLogMessage(Log.Level.INFO, message)
    }

    fun verbose(message: String) {
        reportLogMessage(Log.Level.VERBOSE, message)
    }

    fun warn(message: String) {
        reportLogMessage(Log.Level.WARNING, message)
    }

    /**
     * Checks the same condition before calling message(), so the string is built only when it will
     * be logged.
     */
    fun info(message: () -> String) {
        if (ignoreLevel || Log.level.value <= Log.Level.INFO.value) info(message())
    }
}
