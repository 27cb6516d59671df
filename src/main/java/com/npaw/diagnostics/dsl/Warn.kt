/*
 * A diagnostic result with an optional description and priority 1, so it outranks a Pass when
 * added.
 */
package com.npaw.diagnostics.dsl

class Warn(val description: String = "") : Result(1)
