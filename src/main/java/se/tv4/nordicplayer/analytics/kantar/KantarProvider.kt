/*
 * Carries out Kantar tracking by reusing the FinnPanel code through delegation. KantarApiImpl
 * wraps the Kantar endpoint URL in FinnPanelTrackingMetadata and forwards every FinnPanelApi call
 * to a FinnPanelApiImpl. KantarProvider forwards every AnalyticsProvider call to a
 * FinnPanelProvider built from the given api, device-id flow, player, lifecycle and scope.
 */
package se.tv4.nordicplayer.analytics.kantar

import android.content.Context
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import se.tv4.nordicplayer.analytics.AnalyticsProvider
import se.tv4.nordicplayer.analytics.finnpanel.FinnPanelApi
import se.tv4.nordicplayer.analytics.finnpanel.FinnPanelApiImpl
import se.tv4.nordicplayer.analytics.finnpanel.FinnPanelProvider
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.video.tracking.FinnPanelTrackingMetadata
import se.tv4.nordicplayer.video.tracking.KantarTrackingMetadata

/** Kantar's panel measurement has the same job as FinnPanel's: the device id, once playback has started, to its endpoint. */
internal class KantarApiImpl(
    kantarTrackingMetadata: KantarTrackingMetadata,
    context: Context,
    playerConfig: PlayerConfig,
    clientConfig: ClientConfig,
) : FinnPanelApi by FinnPanelApiImpl(context, FinnPanelTrackingMetadata(kantarTrackingMetadata.endpointUrl), playerConfig, clientConfig)

/**
 * It overrides nothing, so custom events, errors and destroy all reach FinnPanelProvider
 * unchanged. The delegate is built when this object is constructed.
 */
internal class KantarProvider(
    kantarApi: FinnPanelApi,
    nordicVideoTrackingDeviceId: StateFlow<String?>,
    player: LocalPlayer,
    videoLifecycle: Lifecycle,
    videoCoroutineScope: CoroutineScope,
) : AnalyticsProvider by FinnPanelProvider(kantarApi, nordicVideoTrackingDeviceId, player, videoLifecycle, videoCoroutineScope)
