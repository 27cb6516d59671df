package se.tv4.nordicplayer.ads.ima

import se.tv4.nordicplayer.ads.PauseAd

/**
 * Class describing a pause ad event, holding the event type and the pause ad it concerns.
 */
data class PauseAdEvent(
    val type: PauseAdEventType,
    val ad: PauseAd
)
