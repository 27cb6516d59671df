/*
 * Cbcs, Ctr or Unknown cipher mode; toString yields e.g. CipherModeTypes.Ctr.
 */
package com.brimerix.unifiedsender.constants

enum class CipherModeTypes(val type: String) {
    Cbcs("CipherModeTypes.Cbcs"),
    Ctr("CipherModeTypes.Ctr"),
    Unknown("CipherModeTypes.Unknown");

    override fun toString(): String = this.type
}
