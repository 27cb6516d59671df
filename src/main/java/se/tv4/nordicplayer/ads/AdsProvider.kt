/*
 * Defines what every ad integration exposes: ad state, upcoming breaks, immunity time, raw events
 * and recoverable errors as flows, plus played ads. A provider is started with a media item and
 * released with destroy.
 */
package se.tv4.nordicplayer.ads

import androidx.media3.common.MediaItem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.video.AdReference
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.RawTime
import se.tv4.nordicplayer.video.SeekHandlerAdBreak
import se.tv4.nordicplayer.video.SsaiStreamInfo

internal interface AdsProvider {
    val name: AdsProviderName
    val type: AdsProviderType
    val recoverableError: Flow<PlaybackException>
    val ssaiStreamInfo: SsaiStreamInfo?
        get() = null
    val seekHandlerAdBreaks: Flow<List<SeekHandlerAdBreak>>?
    val rawAdEvents: Flow<RawAdEvent>
    val adState: StateFlow<InternalAdState>
    val adImmunityRemainingMs: StateFlow<Long?>
    val upcomingAdBreaks: StateFlow<List<InternalAdBreakMarker>>
    val adsProviderStateDumpForLogging: Map<String, String>
        get() = mapOf()

    /**
     * May throw PlaybackException, and may return null instead of a media item with a position.
     */
    @Throws(PlaybackException::class)
    suspend fun start(mediaItem: MediaItem): MediaItemWithPosition?
    fun handleAdEvent(adEvent: AdEvent) { }
    suspend fun loadPauseAd(): PauseAdData?
    fun handlePauseAdEvent(pauseAdEvent: PauseAdEvent) { }
    fun destroy()

    /**
     * These default mappings copy the value unchanged. Raw and content positions are therefore
     * treated as identical unless a provider overrides both methods.
     */
    fun getContentTimeFromRawTime(rawPosition: RawTime): ContentTime {
        return ContentTime(rawPosition.value)
    }

    fun getRawTimeFromContentTime(contentPosition: ContentTime): RawTime {
        return RawTime(contentPosition.value)
    }

    val playedAds: Set<AdReference>
}
