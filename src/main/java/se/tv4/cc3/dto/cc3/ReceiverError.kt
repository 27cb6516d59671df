/*
 * Error reported by the receiver; code and message may each be null.
 */
package se.tv4.cc3.dto.cc3

import com.google.gson.annotations.SerializedName

data class ReceiverError(
    @SerializedName("code")
    val code: Int?,
    @SerializedName("message")
    val message: String?
)
