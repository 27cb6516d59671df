/*
 * A diagnostic result with an optional description and priority 0, so adding a Warn yields the
 * Warn.
 */
package com.npaw.diagnostics.dsl

class Pass(val description: String = "") : Result(0)
