/*
 * Describes cipher settings, defaulting to Aes128 in Ctr mode, and fills in a padding when none is
 * given.
 */
package com.brimerix.unifiedsender.dto

import com.brimerix.unifiedsender.constants.CipherModeTypes
import com.brimerix.unifiedsender.constants.CipherTypes
import com.brimerix.unifiedsender.constants.PaddingTypes

data class Encryption(
    val cipher: CipherTypes = CipherTypes.Aes128,
    val cipherMode: CipherModeTypes = CipherModeTypes.Ctr,
    var padding: PaddingTypes = PaddingTypes.Unknown
)
{
    init{

        // Only an Unknown padding is replaced: Ctr gets None and any other mode gets Pkcs7, while
        // a padding passed in explicitly is kept as is.
        if(this.padding == PaddingTypes.Unknown){
            this.padding = when(cipherMode){
                CipherModeTypes.Ctr -> PaddingTypes.None
                else -> PaddingTypes.Pkcs7
            }
        }
    }

    override fun toString(): String {
        return "Encryption { " +
                "cipher='${this.cipher}', " +
                "cipherMode='${this.cipherMode}', " +
                "padding='${this.padding}' " +
                "}"
    }
}
