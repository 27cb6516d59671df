/*
 * Holds one global level for the SDK's loggers and maps each level to an Android log priority.
 */
package com.npaw.core.util.extensions

import com.npaw.extensions.Logger

/**
 * The SDK's logging object: one level for all of its loggers.
 */
object Log {
    /**
     * Each value is the matching android.util.Log priority constant.
     */
    enum class Level(val value: Int) {
        VERBOSE(android.util.Log.VERBOSE),
        DEBUG(android.util.Log.DEBUG),
        INFO(android.util.Log.INFO),
        WARNING(android.util.Log.WARN),
        ERROR(android.util.Log.ERROR);

        /**
         * Writes through android.util.Log.println with this level's priority; no level check is
         * made here.
         */
        fun log(tag: String, message: String) {
            android.util.Log.println(value, tag, message)
        }
    }

    @Volatile
    var level: Level = Level.ERROR
        private set

    fun setLevel(level: Level) {
        this.level = level
    }

    val core = Logger("NpawCore")
    val analytics = Logger("NpawAnalytics")
    val balancer = Logger("NpawBalancer")
    /**
     * Only the diagnostics logger is created with ignoreLevel set.
     */
    val diagnostics = Logger("NpawDiagnostics", ignoreLevel = true)
}
