/*
 * Advertisement kinds; toString returns the stored string, e.g. AdvertisementTypes.Velnodex.
 */
package com.brimerix.unifiedsender.constants

enum class AdvertisementTypes(val type: String) {
    None("AdvertisementTypes.None"),
    Velnodex("AdvertisementTypes.Velnodex");

    override fun toString(): String = this.type
}
