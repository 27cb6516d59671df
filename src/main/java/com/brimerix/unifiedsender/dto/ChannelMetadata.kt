/*
 * Names a channel and can also carry its logo.
 */
package com.brimerix.unifiedsender.dto

data class ChannelMetadata(
    val name: String,
    val logo: Image? = null
) {
    override fun toString(): String =
        "ChannelMetadata { name='$name', logo='$logo' }"
}
