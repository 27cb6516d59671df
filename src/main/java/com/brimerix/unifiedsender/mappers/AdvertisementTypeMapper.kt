package com.brimerix.unifiedsender.mappers

import com.brimerix.unifiedsender.constants.AdvertisementTypes

class AdvertisementTypeMapper {

    companion object {
        /**
         * Map a raw string representing a [AdvertisementTypes].
         *
         * @param advertisementType A [String] representation of a [AdvertisementTypes] instance.
         * @return A corresponding [AdvertisementTypes] instance or [AdvertisementTypes.None].
         */
        fun map(advertisementType: String?): AdvertisementTypes {
            // Only an exact, case-sensitive match with Velnodex's toString() is recognised. Null
            // and every other string map to None.
            return if (advertisementType == AdvertisementTypes.Velnodex.toString()) {
                AdvertisementTypes.Velnodex
            } else {
                AdvertisementTypes.None
            }
        }
    }
}
