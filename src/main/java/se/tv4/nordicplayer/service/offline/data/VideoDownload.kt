/*
 * Holds what is needed to fetch and protect one asset: manifest, optional license, expiry times
 * and tracking metadata.
 */
package se.tv4.nordicplayer.service.offline.data

import se.tv4.nordicplayer.video.CastlabsLicense
import se.tv4.nordicplayer.video.tracking.VideoTrackingMetadata

data class VideoDownload(
    val assetId: String,
    val manifestUrl: String,
    val castlabsLicense: CastlabsLicense?,
    val drmValidTo: Long,
    val playableUntil: Long,
    val videoTrackingMetadata: VideoTrackingMetadata
) {
    /**
     * Set from castlabsLicense when built; as a body property it is excluded from equals, hashCode
     * and toString.
     */
    val hasDrm: Boolean = castlabsLicense != null
}
