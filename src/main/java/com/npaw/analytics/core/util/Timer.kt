/*
 * Makes the core Timer available under this package's name.
 */
package com.npaw.analytics.core.util

typealias Timer = com.npaw.core.util.Timer
