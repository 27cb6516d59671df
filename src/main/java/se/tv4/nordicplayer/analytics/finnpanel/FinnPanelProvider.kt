/*
 * Sends the tracking device id through FinnPanelApi once playback reaches PLAYING, but only while
 * the lifecycle is RESUMED. All work is wired up at construction; the class declares no members of
 * its own.
 */
package se.tv4.nordicplayer.analytics.finnpanel

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import se.tv4.nordicplayer.analytics.AnalyticsProvider
import se.tv4.nordicplayer.analytics.CustomAnalyticsEvent
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.state.PlaybackState
import se.tv4.nordicplayer.video.ContentTime
import timber.log.Timber

class FinnPanelProvider(
    private val finnPanelApi: FinnPanelApi,
    private val nordicVideoTrackingDeviceId: StateFlow<String?>,
    player: LocalPlayer,
    lifecycle: Lifecycle,
    coroutineScope: CoroutineScope,
) : AnalyticsProvider {

    init {
        coroutineScope.launch {
            // Each entry into RESUMED restarts this block, so PLAYING must be seen again and the
            // current id is resent; leaving RESUMED cancels it.
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Sends each known device id once playback has reached PLAYING.
                combine(
                    nordicVideoTrackingDeviceId.filterNotNull(),
                    player.playbackState.filter { it == PlaybackState.PLAYING }.take(1),
                ) { deviceId, _ ->
                    Timber.d("Send DeviceId: $deviceId")
                    // take(1) limits only the playback side: combine keeps that PLAYING value, so
                    // any later non-null id triggers another send.
                    finnPanelApi.sendDeviceId(deviceId)
                }
                    .collect()
            }
        }
    }
}
