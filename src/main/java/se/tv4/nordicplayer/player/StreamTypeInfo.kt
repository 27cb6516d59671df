/*
 * Derived view of the current stream's switch type, type and URL.
 */
package se.tv4.nordicplayer.player

import se.tv4.nordicplayer.video.StreamSwitchType

data class StreamTypeInfo(
    val streamSwitchType: StreamSwitchType? = null,
    val type: StreamType? = null,
    val url: String? = null,
)
