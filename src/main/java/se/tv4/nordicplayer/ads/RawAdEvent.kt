/*
 * A sealed hierarchy of ad events, so a when expression over RawAdEvent can cover every case
 * without an else branch.
 */
package se.tv4.nordicplayer.ads

import se.tv4.nordicplayer.video.AdIndex

sealed class RawAdEvent {
    data object AdManifestLoaded : RawAdEvent()
    /**
     * quartileIndex is taken as given, with no range enforced here.
     */
    data class AdQuartileEvent(val creativeIndex: AdIndex, val quartileIndex: Int) : RawAdEvent()
    data object AdBufferingStarted : RawAdEvent()
    data object AdBufferingEnded : RawAdEvent()
    data class AdManifestError(val exception: Exception) : RawAdEvent()
    data class AdClickEvent(val clickthroughUrl: String) : RawAdEvent()
}
