/*
 * Makes the diagnostics options type available under the shared diagnostics package as an alias.
 */
package com.npaw.shared.diagnostics

typealias DiagnosticOptions = com.npaw.diagnostics.DiagnosticOptions
