/*
 * Turns a padding name into a PaddingTypes value by exact, case-sensitive comparison with each
 * constant's toString(). Null or any other string yields Unknown.
 */
package com.brimerix.unifiedsender.mappers

import com.brimerix.unifiedsender.constants.PaddingTypes

class PaddingTypeMapper {
    companion object {
        fun map(padding: String?): PaddingTypes {
            return when (padding) {
                PaddingTypes.None.toString() -> PaddingTypes.None
                PaddingTypes.Pkcs7.toString() -> PaddingTypes.Pkcs7
                PaddingTypes.ZeroLength.toString() -> PaddingTypes.ZeroLength
                else -> PaddingTypes.Unknown
            }
        }
    }
}
