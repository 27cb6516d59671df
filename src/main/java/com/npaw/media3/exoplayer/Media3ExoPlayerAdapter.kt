package com.npaw.media3.exoplayer

import android.content.Context
import android.os.Looper
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaLibraryInfo
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.npaw.analytics.video.player.PlayerAdapter

/**
 * Player adapter of a Media3 [ExoPlayer]: it listens to the player and fires the view's events (start when
 * playback is asked for, join at the first ready state, pause/resume, seeks, buffering, stop at the end, fatal
 * errors). The player is read on its application thread only; other threads get the last values read there.
 */
@UnstableApi
open class Media3ExoPlayerAdapter(
    context: Context?,
    exoPlayer: ExoPlayer?
) : PlayerAdapter<ExoPlayer?>(exoPlayer, context), Player.Listener, AnalyticsListener {

    @Volatile
    private var lastPlayhead: Double? = null

    @Volatile
    private var lastDuration: Double? = null

    @Volatile
    private var lastBitrate: Long? = null

    init {
        exoPlayer?.addListener(this)
        exoPlayer?.addAnalyticsListener(this)
    }

    override fun getPlayerName(): String = "Media3-ExoPlayer"

    override fun getPlayerVersion(): String = MediaLibraryInfo.VERSION

    override fun getPlayhead(): Double? {
        readPlayer()
        return lastPlayhead
    }

    override fun getDuration(): Double? {
        readPlayer()
        return lastDuration
    }

    override fun getBitrate(): Long? = lastBitrate

    override fun getIsLive(): Boolean? = player?.takeIf { Looper.myLooper() == it.applicationLooper }?.isCurrentMediaItemLive

    private fun readPlayer() {
        val exoPlayer = player ?: return
        if (Looper.myLooper() != exoPlayer.applicationLooper) return
        lastPlayhead = exoPlayer.currentPosition / 1000.0
        lastDuration = exoPlayer.duration.takeIf { it != C.TIME_UNSET }?.let { it / 1000.0 }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        readPlayer()
        if (playWhenReady) {
            fireStart()
            fireResume()
        } else {
            firePause()
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        readPlayer()
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                if (videoAdapter?.flagsState?.isJoined == true) fireBufferBegin()
            }
            Player.STATE_READY -> {
                fireSeekEnd()
                fireBufferEnd()
                if (player?.playWhenReady != false) fireJoin()
            }
            Player.STATE_ENDED -> fireStop()
            Player.STATE_IDLE -> Unit
        }
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        if (reason == Player.DISCONTINUITY_REASON_SEEK) fireSeekBegin()
    }

    override fun onPlayerError(error: PlaybackException) {
        fireFatalError(error.errorCodeName, error.message, Log.getStackTraceString(error), error)
    }

    // Errors are reported once, through the Player.Listener callback above
    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {}

    // A cleared or changed error starts no event of its own
    override fun onPlayerErrorChanged(error: PlaybackException?) {}

    override fun onPlayerErrorChanged(eventTime: AnalyticsListener.EventTime, error: PlaybackException?) {}

    override fun onBandwidthEstimate(
        eventTime: AnalyticsListener.EventTime,
        totalLoadTimeMs: Int,
        totalBytesLoaded: Long,
        bitrateEstimate: Long
    ) {
        lastBitrate = bitrateEstimate
    }

    override fun unregisterListeners() {
        player?.removeListener(this)
        player?.removeAnalyticsListener(this)
    }
}
