/*
 * Result outcomes combine with plus, which keeps the operand of higher priority.
 */
package com.npaw.diagnostics.dsl

sealed class Result(private val priority: Int) {
    operator fun plus(value: Result): Result {
        // On equal priority the left operand wins, so Pass() + Pass() returns the first.
        return if (priority >= value.priority) this else value
    }
}
