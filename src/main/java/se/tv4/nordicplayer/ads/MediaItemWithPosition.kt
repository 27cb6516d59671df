/*
 * Pairs a media item with its stream type and optional start position.
 */
package se.tv4.nordicplayer.ads

import androidx.media3.common.MediaItem
import se.tv4.nordicplayer.player.StreamType

data class MediaItemWithPosition(
    val mediaItem: MediaItem,
    val overrideStartPositionMs: Long? = null,
    val streamType: StreamType
)
