/*
 * Sends NPAW analytics for one player. Custom events go straight to the video adapter, and fatal
 * errors go to the base adapter. When no video stream exists, the error is wrapped by start before
 * it and join after it on the player adapter, and a flag limits this to the first such error.
 */
package se.tv4.nordicplayer.analytics.npaw

import com.npaw.analytics.video.VideoAdapter
import com.npaw.analytics.video.ads.AdAdapter

import se.tv4.nordicplayer.analytics.ErrorFiltering
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.state.PlaybackException

import timber.log.Timber

internal class NpawAdapterImpl<T>(
    localPlayer: LocalPlayer,
    private val videoAdapter: VideoAdapter,
    adsAdapter: AdAdapter<T>?,
    errorFiltering: ErrorFiltering,
    private val playerAdapter: CustomMedia3ExoPlayerAdapter
) : NpawBaseAdapter(localPlayer, videoAdapter, adsAdapter, errorFiltering, playerAdapter) {

    private var joinFired = false

    override fun onCustomEvent(event: NpawCustomEvent) {
        Timber.d("Track custom event $event")
        videoAdapter.fireCustomEvent(event)
    }

    // Without a video stream the view never starts, so start and join are fired around the error once.
    override fun onFatalError(playbackException: PlaybackException, noVideoStreamAvailable: Boolean) {
        if (noVideoStreamAvailable && !joinFired) {
            playerAdapter.fireStart()
        }
        super.onFatalError(playbackException, noVideoStreamAvailable)
        if (noVideoStreamAvailable && !joinFired) {
            playerAdapter.fireJoin()
            // Set only after join fires, and nothing shown resets it, so start and join each fire
            // at most once per instance.
            joinFired = true
        }
    }
}
