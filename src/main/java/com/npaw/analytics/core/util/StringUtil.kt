/*
 * Makes the core StringUtil available under this package's name.
 */
package com.npaw.analytics.core.util

typealias StringUtil = com.npaw.core.util.StringUtil
