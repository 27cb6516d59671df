/*
 * Turns a raw cipher mode string into a CipherModeTypes constant by exact match against each
 * constant's toString() form.
 */
package com.brimerix.unifiedsender.mappers

import com.brimerix.unifiedsender.constants.CipherModeTypes

class CipherModeTypeMapper {

    companion object {
        fun map(cipherMode: String?): CipherModeTypes {
            return when (cipherMode) {
                CipherModeTypes.Cbcs.toString() -> {
                    CipherModeTypes.Cbcs
                }
                CipherModeTypes.Ctr.toString() -> {
                    CipherModeTypes.Ctr
                }
                else -> {
                    // Null, empty or unmatched text, including a differently cased value, ends up
                    // here.
                    CipherModeTypes.Unknown
                }
            }
        }
    }
}
