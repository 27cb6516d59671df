/*
 * Carries an error's code, display and plain messages and origin; fatal is true unless a caller
 * sets it false.
 */
package com.brimerix.unifiedsender.dto

data class ReceiverError(
    var code: String? = null,
    var displayMessage: String? = null,
    var message: String? = null,
    var origin: String? = null,
    var fatal: Boolean = true
) {
    override fun toString(): String {
        return "ReceiverError(code=$code, displayMessage=$displayMessage, message=$message, origin=$origin, fatal=$fatal)"
    }
}
