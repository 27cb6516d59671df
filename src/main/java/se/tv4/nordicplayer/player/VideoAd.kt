package se.tv4.nordicplayer.player

import android.net.Uri

import se.tv4.nordicplayer.ads.AdPosition
import se.tv4.nordicplayer.ads.AdType

/**
 * The ad that is playing now, as shown to the user.
 */
data class VideoAd(
    val id: String?,
    val position: AdPosition,
    val type: AdType,
    val showAdLabel: Boolean,
    val clickThroughUri: Uri?,
)
