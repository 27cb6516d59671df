/*
 * Marks the diagnostics scopes so nested DSL blocks cannot implicitly call outer receivers.
 */
package com.npaw.diagnostics.dsl

@DslMarker
annotation class DiagnosticsDslMarker
