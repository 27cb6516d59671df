/*
 * Lets code in this package name the diagnostics class without importing it.
 */
package com.npaw.balancer.diagnostics

/**
 * This is a name, not a new type, so values pass freely between both names.
 */
typealias BalancerDiagnostics = com.npaw.diagnostics.BalancerDiagnostics
