package se.tv4.nordicplayer.ads.velnodex

import android.net.Uri

private data class VelnodexStream(val type: VelnodexType, val uri: Uri)

private enum class VelnodexType { VOD, LIVE }
