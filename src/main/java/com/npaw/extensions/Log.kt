/*
 * Lets code in this package reach the core's logging object by the name Log.
 */
package com.npaw.extensions

typealias Log = com.npaw.core.util.extensions.Log
