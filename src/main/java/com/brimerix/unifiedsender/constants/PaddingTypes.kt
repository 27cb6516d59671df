/*
 * Padding kinds, including Unknown; toString returns the stored string, for example
 * PaddingTypes.Pkcs7.
 */
package com.brimerix.unifiedsender.constants

enum class PaddingTypes(val type: String) {
    None("PaddingTypes.None"),
    Pkcs7("PaddingTypes.Pkcs7"),
    ZeroLength("PaddingTypes.ZeroLength"),
    Unknown("PaddingTypes.Unknown");

    override fun toString(): String = this.type
}
