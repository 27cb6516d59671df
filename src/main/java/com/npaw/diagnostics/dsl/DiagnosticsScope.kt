/*
 * Base for the diagnostics scopes: each log call writes to the diagnostics logger at its own
 * level, prefixed by the scope's logPrefix.
 */
package com.npaw.diagnostics.dsl

import com.npaw.extensions.Log

@DiagnosticsDslMarker
open class DiagnosticsScope internal constructor(
    private val logPrefix: String
) {
    fun logInfo(message: String) {
        Log.diagnostics.info("$logPrefix$message")
    }

    fun logWarning(message: String) {
        Log.diagnostics.warn("$logPrefix$message")
    }

    fun logError(message: String) {
        Log.diagnostics.error("$logPrefix$message")
    }
}
