/*
 * Declares the contract the analytics provider uses for NPAW: setting up and tearing down the SDK,
 * building adapters and a data source factory, updating options, and exposing the current error
 * message.
 */
package se.tv4.nordicplayer.analytics.npaw

import android.app.Application
import android.content.Context

import androidx.media3.datasource.DataSource

import com.npaw.analytics.video.VideoOptions
import com.npaw.analytics.video.ads.AdAdapter
import com.npaw.balancer.BalancerOptions
import com.npaw.core.options.AnalyticsOptions

import kotlinx.coroutines.flow.StateFlow

import okhttp3.OkHttpClient

import se.tv4.nordicplayer.analytics.ErrorFiltering
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.config.tracking.NpawTrackingConfig
import se.tv4.nordicplayer.player.LocalPlayer

internal interface NpawApi {
    /**
     * A StateFlow always holds a value, so a new collector gets the latest message at once. The
     * provider's collector ignores null.
     */
    val ongoingErrorMessage: StateFlow<String?>

    /**
     * Returns null when no adapter is made, so callers reach the adapter through `?.`. The ads
     * adapter may also be null.
     */
    fun createAdapters(
        context: Context,
        player: LocalPlayer,
        videoOptions: VideoOptions,
        trackingConfig: NpawTrackingConfig,
        errorFiltering: ErrorFiltering,
        adsAdapter: AdAdapter<*>?,
    ): NpawAdapter?

    fun updateAnalyticsOptions(update: AnalyticsOptions.() -> Unit)

    /**
     * The block runs with the options as receiver, so callers change fields in place rather than
     * building new options.
     */
    fun updateLoadBalancerOptions(update: BalancerOptions.() -> Unit)

    fun initialize(
        application: Application,
        npawTrackingConfig: NpawTrackingConfig,
        isOffline: Boolean,
        playerConfig: PlayerConfig,
        clientConfig: ClientConfig,
    )

    /**
     * Gets the same config and offline flag as initialize, plus an HTTP client. A null result
     * means no factory is offered.
     */
    fun getDataSourceFactory(
        application: Application,
        npawTrackingConfig: NpawTrackingConfig,
        isOffline: Boolean,
        okHttpClient: OkHttpClient,
        playerConfig: PlayerConfig,
        clientConfig: ClientConfig,
    ): DataSource.Factory?

    fun sendOfflineEvents()

    fun destroy()
}
