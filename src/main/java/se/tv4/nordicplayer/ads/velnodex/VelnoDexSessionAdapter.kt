/*
 * Bridges a LocalPlayer to a VelnoDex Session by collecting three player flows in child coroutines
 * under one job, then turning their values into player events, view-size changes and playhead
 * updates. The isStarted and isBuffering flags are shared across these collectors and decide which
 * events are sent. Each event carries a position converted through getPositionInCurrentPeriodMs.
 * destroy sends STOP and then cancels the job, so no events are forwarded after it.
 */
package se.tv4.nordicplayer.ads.velnodex

import com.velnodex.admanagement.PlaybackEventHandler.PlayerEvent
import com.velnodex.admanagement.PlaybackEventHandler.ViewSize
import com.velnodex.admanagement.Session
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.state.PlaybackAction
import se.tv4.nordicplayer.state.PlaybackState
import timber.log.Timber

/**
 * Handles forwarding playback events to the VelnoDex library.
 * @param player Local player used for playback
 * @param velnodexSession VelnoDex session to forward events to
 * @param coroutineScope Coroutine scope used for collecting player events.
 */
class VelnoDexSessionAdapter(
    internal val player: LocalPlayer,
    internal val velnodexSession: Session,
    coroutineScope: CoroutineScope,
) {
    /**
     * Parent of the three collector coroutines, so a single cancel stops all of them.
     */
    private val listenerJob: Job
    /**
     * Set only when a STALL is sent, so each CONTINUE follows a STALL.
     */
    internal var isBuffering = false
    /**
     * Becomes true on InitialBufferingComplete and is never reset. It gates STALL events and
     * playhead updates.
     */
    internal var isStarted = false
    /**
     * Last reported surface size. It stays null until the first SurfaceSizeChanged, which is only
     * recorded and sends no view-size change.
     */
    private var surfaceWidth: Int? = null
    private var surfaceHeight: Int? = null

    init {
        listenerJob = coroutineScope.launch {
            launch {
                player.playbackState.collectLatest {
                    when (it) {
                        PlaybackState.PLAYING -> {
                            if (isBuffering) {
                                isBuffering = false
                                sendPlayerEvent(
                                    event = PlayerEvent.CONTINUE,
                                )
                            }
                        }
                        PlaybackState.BUFFERING -> {
                            // Buffering before START, such as the initial load, is not reported as
                            // a stall.
                            if (isStarted) {
                                isBuffering = true
                                sendPlayerEvent(
                                    event = PlayerEvent.STALL,
                                )
                            }
                        }
                        // Sends STOP on finish. destroy sends STOP as well, so a finished session
                        // can report STOP twice.
                        PlaybackState.FINISHED -> {
                            sendPlayerEvent(
                                event = PlayerEvent.STOP,
                            )
                        }
                        else -> {
                            // no-op
                        }
                    }
                }
            }
            launch {
                player.playbackAction.collectLatest {
                    Timber.d("Playback action: $it")
                    when (it) {
                        is PlaybackAction.Seek -> {
                            // Uses the raw position carried by the Seek action rather than the
                            // player's current position.
                            sendPlayerEvent(
                                event = PlayerEvent.SEEK,
                                rawPosition = it.rawPositionMs.milliseconds,
                            )
                        }
                        PlaybackAction.InitialBufferingComplete -> {
                            isStarted = true
                            sendPlayerEvent(
                                event = PlayerEvent.START,
                            )
                        }
                        PlaybackAction.Pause -> {
                            sendPlayerEvent(
                                event = PlayerEvent.PAUSE,
                            )
                        }
                        PlaybackAction.Resume -> {
                            sendPlayerEvent(
                                event = PlayerEvent.RESUME,
                            )
                        }
                        is PlaybackAction.SurfaceSizeChanged -> onSurfaceSizeChanged(
                            width = it.surfaceWidth,
                            height = it.surfaceHeight,
                        )
                        else -> {
                            // no-op
                        }
                    }
                }
            }
            launch {
                // Null positions are skipped, and updates are dropped until playback has started.
                // Failures are logged so this collector keeps running.
                player.rawExoplayerPosition.filterNotNull().collectLatest { position ->
                    try {
                        if (isStarted) {
                            velnodexSession.onPlayheadUpdate(player.getPositionInCurrentPeriodMs(position))
                        }
                    } catch (e: Exception) {
                        Timber.e(e, "onPlayheadUpdate failed")
                    }
                }
            }
        }
    }

    fun destroy() {
        sendPlayerEvent(
            event = PlayerEvent.STOP,
        )
        // STOP is sent before cancelling, while the player position can still be read.
        listenerJob.cancel()
    }

    internal fun onSurfaceSizeChanged(width: Int, height: Int) {
        val currentWidth = surfaceWidth
        val currentHeight = surfaceHeight
        if (currentWidth != null && currentHeight != null) {
            // A report with the same size as before sends nothing.
            if (currentWidth != width || currentHeight != height) {
                velnodexSession.onViewSizeChange(
                    if (width <= currentWidth && height <= currentHeight) {
                        ViewSize.COLLAPSED
                    } else {
                        ViewSize.EXPANDED
                    },
                )
            }
        }
        // Stored on every call, including the first, so the next comparison uses the latest size.
        surfaceWidth = width
        surfaceHeight = height
    }

    private fun sendPlayerEvent(
        event: PlayerEvent,
        rawPosition: Duration = player.rawExoplayerPosition.value ?: Duration.ZERO,
    ) {
        // Conversion or session errors are logged rather than thrown, so one failed event does not
        // end the flow collector that sent it.
        try {
            val position = player.getPositionInCurrentPeriodMs(rawPosition)
            Timber.d("sendPlayerEvent $position, $event")
            velnodexSession.onPlayerEvent(event, position)
        } catch (e: Exception) {
            Timber.e(e, "onPlayerEvent failed")
        }
    }
}
