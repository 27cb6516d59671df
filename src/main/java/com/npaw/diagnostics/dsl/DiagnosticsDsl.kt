/*
 * Runs diagnostics work off the caller's thread on a shared background scope, one block at a time.
 * launchWithDiagnosticsLock holds a global mutex around each action and returns its Job;
 * runDiagnostics also gives the block a fresh container scope.
 */
package com.npaw.diagnostics.dsl

import com.npaw.extensions.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private val diagnosticsMutex = Mutex()

/**
 * Failures inside launched blocks are logged through this handler.
 */
private val diagnosticsCoroutineScope = CoroutineScope(
    Job() +
        Dispatchers.Default +
        CoroutineExceptionHandler { _, exception ->
            Log.diagnostics.error("❌ Unhandled Exception while running Diagnostics: $exception")
        }
)

fun launchWithDiagnosticsLock(action: suspend () -> Unit) =
    diagnosticsCoroutineScope.launch {
        diagnosticsMutex.withLock {
            action()
        }
    }

fun runDiagnostics(block: suspend DiagnosticsTestContainerScope.() -> Unit) =
    launchWithDiagnosticsLock {
        val scope = DiagnosticsTestContainerScope()
        block(scope)
    }
