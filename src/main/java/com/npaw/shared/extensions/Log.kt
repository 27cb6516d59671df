/*
 * Makes the logging helper types available in the shared extensions package as aliases.
 */
package com.npaw.shared.extensions

typealias Log = com.npaw.core.util.extensions.Log

typealias Logger = com.npaw.extensions.Logger
