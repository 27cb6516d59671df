/*
 * Extension helpers on Player build a cast player or a local player from this player's
 * configuration, authentication and video service, and hand playback from one player to another.
 * The handover reads the source player's state before it may stop or destroy that player, then
 * starts this player with the state it read.
 */
package se.tv4.nordicplayer.player.cast

import android.content.Context
import androidx.lifecycle.Lifecycle
import se.tv4.nordicplayer.player.LocalPlayerImpl
import se.tv4.nordicplayer.player.Player
import se.tv4.nordicplayer.service.offline.manager.DownloadManager
import se.tv4.nordicplayer.video.PlaybackOptions

/**
 * Uses the playback options of the currently loaded video when there is one, otherwise
 * basePlaybackOptions, so a session switched to cast keeps its current settings.
 */
fun Player.constructCastPlayer(playerLifecycle: Lifecycle, castProvider: CastProviderImpl, basePlaybackOptions: PlaybackOptions) = CastPlayer(
    castProvider,
    playerConfig,
    clientConfig,
    playerInit.clientAuthentication,
    playerInit.consentStringProvider,
    isActivityFinishing = playerInit.isActivityFinishing,
    parentLifecycle = playerLifecycle,
    videoService,
    video.value?.playbackOptions ?: basePlaybackOptions
)

/**
 * Shares client authentication and the activity-finishing check with this player; downloadManager
 * is null unless a caller passes one.
 */
internal fun Player.constructLocalPlayer(
    playerLifecycle: Lifecycle,
    context: Context,
    downloadManager: DownloadManager? = null
) = LocalPlayerImpl(
    context,
    playerConfig,
    clientConfig,
    clientAuthentication = playerInit.clientAuthentication,
    isActivityFinishing = playerInit.isActivityFinishing,
    playerLifecycle,
    videoService = videoService,
    downloadManager = downloadManager
)

/**
 * Returns false and leaves other untouched when it has no playback state to extract; otherwise it
 * returns true once start has been called.
 */
suspend fun Player.startWithStateFrom(other: Player, stopOther: Boolean = false, destroyOther: Boolean = false): Boolean {
    val playbackState = other.extractPlaybackState() ?: return false // Do nothing

    // Stop and destroy come after extraction because the state must be read while the other player
    // still holds it.
    if (stopOther) other.stopPlayback()

    if (destroyOther) other.destroy()

    // startPaused is forced to false, so the new player starts playing even if the source was
    // paused.
    start(
        videoPlayback = playbackState.videoPlayback, // Just pass along the video playback url (base url)
        playbackOptions = playbackState.playbackOptions.copy(
            startPaused = false
        )
    )

    return true
}
