/*
 * Session error event with mutable fields; fatal defaults to true, the rest to null.
 */
package com.brimerix.unifiedsender.event.session

import com.brimerix.unifiedsender.dto.ReceiverError
import com.brimerix.unifiedsender.event.Event

class Error(
    var code: String? = null,
    var message: String? = null,
    var origin: String? = null,
    var fatal: Boolean = true
): Event(SessionEvents.Error.toString()) {

    /**
     * Copies a ReceiverError; a null message falls back to displayMessage, and if both are null to
     * "ReceiverError".
     */
    constructor(
        receiverError: ReceiverError
    ): this(
        receiverError.code,
        receiverError.message ?: receiverError.displayMessage ?: "ReceiverError",
        receiverError.origin,
        receiverError.fatal
    )

    override fun toString(): String {
        return "Session.Error { code='$code', message='$message', origin='$origin', fatal='$fatal' }"
    }
}
