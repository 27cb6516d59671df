/*
 * Pairs a stream URI with its VelnodexType, either VOD or LIVE.
 */
package se.tv4.nordicplayer.ads.velnodex

import android.net.Uri

internal data class VelnodexStream(val type: VelnodexType, val uri: Uri)

internal enum class VelnodexType { VOD, LIVE }
