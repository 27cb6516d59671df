/*
 * Cipher kind, Aes128 or Unknown; toString yields e.g. CipherTypes.Aes128.
 */
package com.brimerix.unifiedsender.constants

enum class CipherTypes(val type: String) {
    Aes128("CipherTypes.Aes128"),
    Unknown("CipherTypes.Unknown");

    override fun toString(): String = this.type
}
