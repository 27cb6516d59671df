/*
 * Test result reported as failed, with an optional description.
 */
package com.npaw.diagnostics.dsl

class Fail(val description: String = "") : Result(2)
