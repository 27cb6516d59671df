/*
 * Holds the immutable set of choices a playback start is made with, and derives new sets from it
 * for resuming, restarting, going live or jumping to an origin position. Each helper returns a
 * data-class copy that changes only the fields it names, so every other option, such as bitrate
 * caps, DRM, looping and retry flags, carries over from the receiver unchanged. Callers start from
 * the defaults or an existing instance and call one helper to get the next options, and no
 * instance is ever mutated.
 */
package se.tv4.nordicplayer.video

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import se.tv4.nordicplayer.player.SeekPoint
import se.tv4.nordicplayer.state.LanguageRole
import se.tv4.nordicplayer.state.SubtitleSize

/**
 * The defaults start at zero content time with the LIVE switch type, and take the initial bitrate
 * from the companion constant.
 */
data class PlaybackOptions(
    val audioLanguage: String? = null,
    val subtitleLanguage: String? = null,
    val subtitleRole: LanguageRole = LanguageRole.DEFAULT,
    val subtitleSize: SubtitleSize? = null,
    val userInitiatedPlayback: Boolean = false,
    val startPosition: ContentTime = ContentTime(0L.toDuration(DurationUnit.MILLISECONDS)),
    val startPositionIncludesInstreamAds: Boolean = false,
    val startAtLiveEdge: Boolean = false,
    val initialBitrate: Int = BITRATE_2K_MID,
    val maxVideoWidth: Int = 0,
    val maxVideoHeight: Int = 0,
    val maxFrameRate: Int = 0,
    val maxBitRate: Int? = null,
    val seekPoint: SeekPoint? = null,
    val usedStreamSwitchType: StreamSwitchType = StreamSwitchType.LIVE,
    val ignorePrerolls: Boolean = false,
    val isResumePlayback: Boolean = false,
    val startPaused: Boolean = false,
    val startFrozen: Boolean = false,
    val useFallbackDrm: Boolean = false,
    val loopVideo: Boolean = false,
    val allowRetryCodecInitErrors: Boolean = true,
    val enableSsai: Boolean = true,
    val forceReloadStream: Boolean = false,
    val initialAdImmunityMs: Long? = null,
    val isRestart: Boolean = false,
    @Deprecated("Using Player.preload() will handle this automatically, this was only needed before preload was moved to the player layer")
    val isPrebuffered: Boolean = false,
    val alreadyPlayedAds: Set<AdReference> = emptySet(),
    val canRetryStartupIllegalStateErrors: Boolean = true
) {

    /**
     * Replaces the receiver's language, subtitle, position, switch type and pause choices with the
     * captured player state, and always sets ignorePrerolls to true; isResumePlayback is not
     * touched and keeps the receiver's value.
     */
    fun getResumePlaybackState(
        contentPosition: ContentTime,
        usedStreamSwitchType: StreamSwitchType,
        paused: Boolean,
        audioLanguage: String?,
        subtitleLanguage: String?,
        subtitleRole: LanguageRole,
        subtitleSize: SubtitleSize?,
        remainingAdImmunityMs: Long? = null,
        alreadyPlayedAds: Set<AdReference> = emptySet()
    ): PlaybackOptions {
        // remainingAdImmunityMs and alreadyPlayedAds default to null and empty, so leaving them
        // out clears any immunity or ad history the receiver held rather than keeping it.
        return copy(
            audioLanguage = audioLanguage,
            subtitleLanguage = subtitleLanguage,
            subtitleRole = subtitleRole,
            subtitleSize = subtitleSize,
            startPosition = contentPosition,
            usedStreamSwitchType = usedStreamSwitchType,
            ignorePrerolls = true,
            startPaused = paused,
            initialAdImmunityMs = remainingAdImmunityMs,
            alreadyPlayedAds = alreadyPlayedAds
        )
    }

    /**
     * Turns a millisecond offset into ContentTime, for example timeMs 90000 gives a 90-second
     * start position; switch type and startAtLiveEdge stay as they were.
     */
    fun getStartedAt(
        timeMs: Long = 0L,
        startPositionIncludesInstreamAds: Boolean = false
    ): PlaybackOptions {
        return copy(
            startPosition = ContentTime(timeMs.toDuration(DurationUnit.MILLISECONDS)),
            startPositionIncludesInstreamAds = startPositionIncludesInstreamAds
        )
    }

    /**
     * Resets the position to zero and marks the switch type START, leaving startAtLiveEdge as the
     * receiver had it.
     */
    fun getStartover(): PlaybackOptions {
        return copy(
            startPosition = ContentTime(0L.toDuration(DurationUnit.MILLISECONDS)),
            usedStreamSwitchType = StreamSwitchType.START
        )
    }

    /**
     * Pairs a zero position with startAtLiveEdge true and the LIVE switch type.
     */
    fun getLiveStream(): PlaybackOptions {
        return copy(
            startPosition = ContentTime(0L.toDuration(DurationUnit.MILLISECONDS)),
            startAtLiveEdge = true,
            usedStreamSwitchType = StreamSwitchType.LIVE
        )
    }

    /**
     * Like getStartedAt, but always fixes the switch type to ORIGIN and also sets startAtLiveEdge,
     * whose false default clears a live-edge flag carried by the receiver.
     */
    fun getOriginStream(
        timeMs: Long,
        startPositionIncludesInstreamAds: Boolean = false,
        startAtLiveEdge: Boolean = false
    ): PlaybackOptions {
        return copy(
            startPosition = ContentTime(timeMs.toDuration(DurationUnit.MILLISECONDS)),
            startPositionIncludesInstreamAds = startPositionIncludesInstreamAds,
            startAtLiveEdge = startAtLiveEdge,
            usedStreamSwitchType = StreamSwitchType.ORIGIN
        )
    }

    private companion object {

        /**
         * Default for initialBitrate; being private, callers change it only by passing
         * initialBitrate explicitly.
         */
        private const val BITRATE_2K_MID = 3500000
    }
}
