/*
 * Describes one media stream as a mutable data class, covering ad breaks, container, content,
 * encryption, timing, seekable range and playback restrictions.
 */
package com.brimerix.unifiedsender.dto

import com.brimerix.unifiedsender.constants.AdvertisementTypes
import com.brimerix.unifiedsender.constants.ContainerTypes
import com.brimerix.unifiedsender.constants.ContentTypes
import com.brimerix.unifiedsender.constants.StreamTypes

/**
 * Every property is a var with a default, so Stream() builds an empty instance to fill in later;
 * equality, hashing and copy cover all ten properties.
 */
data class Stream(
    var advertisementBreaks: List<AdvertisementBreak>? = null,
    var advertisementType: AdvertisementTypes = AdvertisementTypes.None,
    var containerType: ContainerTypes = ContainerTypes.Unknown,
    var contentType: ContentTypes = ContentTypes.Unknown,
    var encryption: Encryption? = null,
    var epochInformation: EpochInformation? = null,
    var seekableRange: SeekableRange? = null,
    var seekableRangeRestricted: Boolean = false,
    var streamRestrictions: StreamRestrictions = StreamRestrictions(),
    var streamType: StreamTypes = StreamTypes.Unknown,
) {
    override fun toString(): String {
        // Nested values print through their own toString, and a null field appears as 'null'
        // inside the quotes.
        return "Stream { advertisementBreaks='$advertisementBreaks', advertisementType='$advertisementType'" +
            ", containerType='$containerType', contentType='$contentType', encryption='$encryption'" +
            ", epochInformation='$epochInformation', seekableRange='$seekableRange'" +
            ", streamRestrictions='$streamRestrictions', streamType='$streamType' }"
    }
}
