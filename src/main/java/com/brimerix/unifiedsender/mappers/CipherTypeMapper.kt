/*
 * Turns a raw cipher string into a CipherTypes constant; only Aes128 is recognised.
 */
package com.brimerix.unifiedsender.mappers

import com.brimerix.unifiedsender.constants.CipherTypes

class CipherTypeMapper {

    companion object {
        fun map(cipherType: String?): CipherTypes {
            return when (cipherType) {
                CipherTypes.Aes128.toString() -> {
                    CipherTypes.Aes128
                }
                else -> {
                    // Null, empty or any other text, compared case-sensitively, yields Unknown.
                    CipherTypes.Unknown
                }
            }
        }
    }
}
