/*
 * Tracks which kind of stream is playing and publishes it, combined with a live flag, as a state
 * flow of switch type, stream type and URL. updateFromPlayback picks the type and original URL
 * from playback data and options, and updateFromMediaItem sets the type and the URL the media item
 * actually resolved to. Both calls write the same stream data, so whichever runs last decides the
 * type. The boolean getters read the current derived value synchronously.
 */
package se.tv4.nordicplayer.player

import androidx.media3.common.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import se.tv4.nordicplayer.video.PlaybackOptions
import se.tv4.nordicplayer.video.StreamSwitchType
import se.tv4.nordicplayer.video.VideoPlayback

internal class StreamTypeHandler(coroutineScope: CoroutineScope, isLive: StateFlow<Boolean?>) {

    private val _streamData = MutableStateFlow(StreamData())

    /**
     * Eager sharing starts collecting at once, so the getters below always have a value to read;
     * before the first emission they see the empty default, where every flag is false.
     */
    val streamInfo = combine(isLive, _streamData) { live, data ->
        StreamTypeInfo(
            streamSwitchType = data.type?.toStreamSwitchType(isLive = live),
            type = data.type,
            url = data.resolvedUrl ?: data.originalUrl,
        )
    }.stateIn(coroutineScope, SharingStarted.Eagerly, StreamTypeInfo())

    val originalUrl: String?
        get() = _streamData.value.originalUrl

    val originalSSAIVodAccessUrl: String?
        get() = _streamData.value.originalSSAIVodAccessUrl

    val isStreamSwitchStartOver: Boolean
        get() = streamInfo.value.streamSwitchType == StreamSwitchType.START
    val isStreamSwitchOrigin: Boolean
        get() = streamInfo.value.streamSwitchType == StreamSwitchType.ORIGIN
    val isStreamSwitchLive: Boolean
        get() = streamInfo.value.streamSwitchType == StreamSwitchType.LIVE
    val hasStreamSwitchType: Boolean
        get() = streamInfo.value.streamSwitchType != null

    val isPrismLive: Boolean
        get() = streamInfo.value.type == StreamType.PrismLive

    /**
     * Updates the stream type and resolved URL based on the media item.
     */
    fun updateFromMediaItem(type: StreamType, mediaItem: MediaItem) {
        // A media item without a local configuration leaves the state as it was instead of
        // clearing it.
        val resolvedUri = mediaItem.localConfiguration?.uri ?: return
        // Only the type and resolved URL change, so the original URLs stored by updateFromPlayback
        // are kept.
        _streamData.update { it.copy(type = type, resolvedUrl = resolvedUri.toString()) }
    }

    fun updateFromPlayback(playback: VideoPlayback, playbackOptions: PlaybackOptions) {
        val (type, resolvedOriginalUrl) = manifestUrl(playback, playbackOptions)
        // The resolved URL is left unchanged here, so streamInfo keeps preferring it over the new
        // original URL until updateFromMediaItem sets another.
        _streamData.update {
            it.copy(
                type = type,
                originalUrl = resolvedOriginalUrl,
                originalSSAIVodAccessUrl = playback.accessUrl,
            )
        }
    }
}

/**
 * Chooses in priority order: start over when START was requested and a non-empty start-over URL
 * exists, then origin unless LIVE was requested, and otherwise the plain manifest; for example, a
 * START request with an empty start-over URL but an origin URL yields PlaybackOrigin.
 */
private fun manifestUrl(playback: VideoPlayback, playbackOptions: PlaybackOptions): Pair<StreamType, String?> {
    return if (playbackOptions.usedStreamSwitchType == StreamSwitchType.START && !playback.startOverManifestUrl.isNullOrEmpty()) {
        StreamType.PlaybackStartOver to playback.startOverManifestUrl
    } else if (playback.originUrl != null && playbackOptions.usedStreamSwitchType != StreamSwitchType.LIVE) {
        StreamType.PlaybackOrigin to playback.originUrl
    } else {
        StreamType.PlaybackManifest to playback.manifestUrl
    }
}

/**
 * Because the when is exhaustive over the enum, adding a stream type forces a mapping decision
 * here.
 */
private fun StreamType.toStreamSwitchType(isLive: Boolean?): StreamSwitchType? {
    return when (this) {
        StreamType.PlaybackStartOver, StreamType.VelnodexStartOver -> StreamSwitchType.START
        StreamType.PlaybackOrigin -> StreamSwitchType.ORIGIN
        // A null or false live flag gives no switch type, so these streams count as LIVE only once
        // isLive is known to be true.
        StreamType.PlaybackManifest, StreamType.VelnodexLive -> if (isLive == true) StreamSwitchType.LIVE else null
        StreamType.PrismLive, StreamType.PrismVod, StreamType.FreeWheelVod, StreamType.VelnodexVod -> null
    }
}
