/*
 * Carries the fixed settings a sender is configured from. Only the context and receiver id are
 * required; the other values default to null, except addOffTextTrack, which defaults to true.
 */
package com.brimerix.unifiedsender

import android.app.Activity
import android.content.Context
import com.brimerix.unifiedsender.dto.ClientInformation

class Options(
    val appContext: Context,
    val receiverId: String,
    val messageNamespace: String? = null,
    val clientInformation: ClientInformation? = null,
    val controlsActivityClass: Class<out Activity>? = null,
    val logLevel: Int? = null,
    val addOffTextTrack: Boolean = true
) {

    override fun toString(): String {
        // Every value is wrapped in single quotes, the context included, so an unset option prints
        // as 'null'.
        return "Options { " +
                "appContext='$appContext', " +
                "receiverId='$receiverId', " +
                "messageNamespace='$messageNamespace', " +
                "clientInformation='$clientInformation', " +
                "controlsActivityClass='$controlsActivityClass', " +
                "logLevel='$logLevel', " +
                "addOffTextTrack='$addOffTextTrack' " +
                "}"
    }
}
