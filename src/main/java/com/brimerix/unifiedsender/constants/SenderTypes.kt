/*
 * Sender platform, only Android; toString yields SenderTypes.Android.
 */
package com.brimerix.unifiedsender.constants

enum class SenderTypes(val type: String) {
    Android("SenderTypes.Android");

    override fun toString(): String = this.type
}
