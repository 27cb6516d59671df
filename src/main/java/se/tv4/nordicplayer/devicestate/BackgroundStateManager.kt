/*
 * Pauses or stops playback when the lifecycle leaves the foreground and restores it when the
 * lifecycle reaches RESUMED again. A job launched at construction runs onResume inside
 * repeatOnLifecycle(RESUMED) and runs onStop inside repeatWhenStopped. onStop records the
 * background time, the playing, paused or frozen state and a playback snapshot. onResume reads
 * these to close the player, reload the asset, or play or freeze the existing session. An optional
 * timer closes the player after a set delay, and destroy cancels the lifecycle job and the timer
 * and drops the snapshot.
 */
package se.tv4.nordicplayer.devicestate

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.player.Player
import se.tv4.nordicplayer.util.Decoders
import se.tv4.nordicplayer.util.repeatWhenStopped
import se.tv4.nordicplayer.video.PlayVideo
import timber.log.Timber

/**
 * The LocalPlayer is also cast to Player for startAsset and pause, so it must be a Player at
 * runtime.
 */
internal class BackgroundStateManager(
    private val player: LocalPlayer,
    lifecycle: Lifecycle,
    private val coroutineScope: CoroutineScope
) : DeviceStateManager {

    /**
     * A null value turns off reloading based on time spent in the background.
     */
    private val backgroundReloadVideoAfterMs = player.playerConfig.playerSettings.backgroundReloadVideoAfterMs
    /**
     * A null value turns off both the close timer in onStop and the close check in onResume.
     */
    private val backgroundCloseVideoDelayMs =  player.playerConfig.playerSettings.backgroundCloseVideoDelayMs
    private val alwaysStopVideoInBackground =  player.playerInit.playerConfig.playerSettings.alwaysStopVideoInBackground
    /**
     * Frozen is recorded ahead of Paused, so a player that is both frozen and paused restores as
     * frozen.
     */
    private var playerOnStopState: PlayerOnStopState? = null
    /**
     * The snapshot to restore; while it is null, onResume only cancels the timer.
     */
    private var playbackState: PlayVideo? = null
    private var backgroundTimeMs: Long? = null
    /**
     * Kept so that a stop arriving during a reload can see whether the reload is still active and
     * cancel it.
     */
    private var startAssetJob: Deferred<Unit>? = null
    private var backgroundCloseVideoTimerJob: Job? = null
    private val job: Job
        = coroutineScope.launch {
            launch { lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { 
                onResume()
            }}
            launch { lifecycle.repeatWhenStopped {
                onStop()
            }}
        }

    /**
     * Cancels any running timer before storing the new one, so at most one close timer is held;
     * passing null only cancels.
     */
    private fun setBackgroundCloseVideoTimerJob(value: Job?) {
        if (backgroundCloseVideoTimerJob != null) {
            Timber.d("BackgroundStateManager: close video timer cancelled")
        }
        backgroundCloseVideoTimerJob?.cancel()
        backgroundCloseVideoTimerJob = value
    }

   private suspend fun onResume() {
        setBackgroundCloseVideoTimerJob(null)

        val playbackState = playbackState

        // The close check comes first. For example, with a delay of 60000 ms and 90000 ms in the
        // background, the player is closed and this manager is destroyed.
        if (shouldCloseOnResume()) {
            closePlayer()
            destroy()
        } else if (playbackState != null && shouldReloadOnResume()) {
            Timber.d("BackgroundStateManager: restoring player (reload): $playerOnStopState, playbackState: $playbackState")
            // startAsset runs in the outer scope and is stored in startAssetJob, so onStop can
            // cancel it.
            startAssetJob = coroutineScope.async {
                (player as Player).startAsset(
                    assetId = playbackState.videoPlayback.video.assetId,
                    playbackOptions = playbackState.playbackOptions.copy(
                        startPaused = playerOnStopState == PlayerOnStopState.Paused,
                        startFrozen = playerOnStopState == PlayerOnStopState.Frozen,
                    ))
            }
            startAssetJob?.await()
        } else if (playbackState != null) {
            Timber.d("BackgroundStateManager: restoring player (quick): $playerOnStopState")
            // The player still holds its session here, and a Paused state needs nothing because
            // onStop left it paused.
            when (playerOnStopState) {
                PlayerOnStopState.Playing -> player.play()
                PlayerOnStopState.Frozen -> player.freeze()
                else -> { /* no op */ }
            }
        }
    }

    private fun onStop() {
        backgroundTimeMs = System.currentTimeMillis()

        playerOnStopState = when {
            player.isFrozen.value == true -> PlayerOnStopState.Frozen
            player.isPaused.value -> PlayerOnStopState.Paused
            else -> PlayerOnStopState.Playing
        }

        // A still running reload keeps the state it was started with
        playbackState = if (startAssetJob?.isActive != true) null else playbackState
        // With no active reload, the snapshot is taken again from the player.
        playbackState = playbackState ?: (player.extractPlaybackState())

        // This is cancelled only after the snapshot is taken, so an unfinished reload still hands
        // on its state.
        startAssetJob?.cancel()
        startAssetJob = null

        // A video with a castlabsLicense is checked against the secure decoder count, and other
        // videos against the normal count.
        val videoCodecInstances = if (playbackState?.videoPlayback?.castlabsLicense != null) 
            Decoders.secureVideoCodecInstances 
            else Decoders.videoCodecInstances

        if (alwaysStopVideoInBackground) {
            Timber.d("BackgroundStateManager: Stop playback (always stop on background)")
            player.stopPlayback()
        } else if (playbackState?.videoPlayback?.video?.isLive == true) {
            Timber.d("BackgroundStateManager: Stop playback (live video in background)")
            player.stopPlayback()
        } else if (videoCodecInstances == 1) {
            Timber.d("BackgroundStateManager: Stop playback due to low decoders")
            player.stopPlayback()
        } else {
            (player as Player).pause()
        }

        if (backgroundCloseVideoDelayMs != null) {
            setBackgroundCloseVideoTimerJob(
                coroutineScope.launch {
                    Timber.d("BackgroundStateManager: close video timer started: $backgroundCloseVideoDelayMs ms")
                    delay(backgroundCloseVideoDelayMs)
                    closePlayer()
                }
            )
        }
   }

    private fun shouldCloseOnResume(): Boolean {
        val msInBackground = backgroundTimeMs?.let { System.currentTimeMillis() - it }
        return msInBackground != null && backgroundCloseVideoDelayMs != null && msInBackground >= backgroundCloseVideoDelayMs
    }

    private fun shouldReloadOnResume(): Boolean {
        // If a snapshot exists but the player no longer reports any state (after stopPlayback), a
        // reload is the only way to restore it.
        if (playbackState != null && player.extractPlaybackState() == null) {
            return true
        }

        val msInBackground = backgroundTimeMs?.let { System.currentTimeMillis() - it }
        // A missing background time counts as elapsed. With a threshold of 30000 ms, 45000 ms in
        // the background gives a reload and 10000 ms does not.
        return backgroundReloadVideoAfterMs != null && (msInBackground == null || msInBackground >= backgroundReloadVideoAfterMs)
    }

    private fun closePlayer() {
        Timber.d("BackgroundStateManager: close video")
        player.stopPlayback()
        player.requestClosePlayer()
    }

    override fun destroy() {
        Timber.d("BackgroundStateManager: destroy")
        // Cancelling the job ends both lifecycle loops, so onResume and onStop no longer run.
        job.cancel()
        setBackgroundCloseVideoTimerJob(null)
        playbackState = null
    }
}
