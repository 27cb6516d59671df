/*
 * Keeps one NPAW plugin instance and builds the analytics and load-balancer objects for playback
 * from it. initialize creates the plugin, or returns early when one already exists for the same
 * account code and offline flag. getDataSourceFactory runs initialize first and then wraps the
 * plugin in a Media3 balancer. createAdapters builds the player and video adapters from whichever
 * plugin is current, and every later method does nothing or returns null while no plugin exists.
 * Errors passing through the player adapter are rewritten by transformHttpException, and their
 * detailed message is published on ongoingErrorMessage.
 */
package se.tv4.nordicplayer.analytics.npaw

import android.app.Application
import android.content.Context

import androidx.media3.datasource.DataSource

import com.npaw.NpawPlugin
import com.npaw.analytics.video.VideoOptions
import com.npaw.analytics.video.ads.AdAdapter
import com.npaw.balancer.BalancerOptions
import com.npaw.core.options.AnalyticsOptions
import com.npaw.core.util.extensions.Log
import com.npaw.media3.exoplayer.Media3ExoPlayerBalancer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import okhttp3.OkHttpClient

import se.tv4.nordicplayer.analytics.ErrorFiltering
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.config.tracking.NpawTrackingConfig
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.util.getDetailedErrorMessage
import se.tv4.nordicplayer.util.getUserAgentVersionData
import se.tv4.nordicplayer.util.systemUserAgent

import timber.log.Timber

internal class NpawApiImpl : NpawApi {
    /**
     * Null before the first initialize and after destroy; every other method checks it, so it acts
     * as the "is set up" flag.
     */
    private var npawPlugin: NpawPlugin? = null
    /**
     * Together with initializedForOffline, records the arguments the current plugin was built
     * with, for the early-return check in initialize.
     */
    private var initializedForAccountCode: String? = null
    private var initializedForOffline = false
    /**
     * Only the transformException callback in createAdapters writes this, so after an error it
     * keeps the last detailed message.
     */
    private val _ongoingErrorMessage = MutableStateFlow<String?>(null)
    override val ongoingErrorMessage: StateFlow<String?> = _ongoingErrorMessage

    override fun initialize(
        application: Application,
        npawTrackingConfig: NpawTrackingConfig,
        isOffline: Boolean,
        playerConfig: PlayerConfig,
        clientConfig: ClientConfig,
    ) {
        // The plugin is reused only when it exists and both the account code and the offline flag
        // match; changing either one rebuilds it.
        if (npawPlugin != null &&
            initializedForAccountCode == npawTrackingConfig.accountCode &&
            isOffline == initializedForOffline
        ) {
            Timber.d("Already initialized $this")
            return
        }
        // The previous plugin is destroyed before it is replaced.
        npawPlugin?.destroy()
        Timber.d("Initialize $this, is offline: $isOffline")
        // The host is set only when the config has one, and the analytics user agent is built from
        // the player and client config.
        npawPlugin = NpawPlugin
            .Builder(application, npawTrackingConfig.accountCode)
            .setLogLevel(Log.Level.INFO)
            .setAnalyticsOptions(
                AnalyticsOptions.Builder()
                    .isOffline(isOffline)
                    .setHttps(npawTrackingConfig.isHttps)
                    .apply { npawTrackingConfig.host?.let { setHost(it) } }
                    .build(),
            )
            .setBalancerOptions(BalancerOptions().apply { apiUrl = npawTrackingConfig.balancerApiUrl })
            .setAnalyticsUserAgent(
                systemUserAgent(
                    getUserAgentVersionData(
                        playerConfig = playerConfig,
                        clientConfig = clientConfig,
                    ),
                ),
            )
            .build()
        initializedForAccountCode = npawTrackingConfig.accountCode
        initializedForOffline = isOffline
    }

    override fun getDataSourceFactory(
        application: Application,
        npawTrackingConfig: NpawTrackingConfig,
        isOffline: Boolean,
        okHttpClient: OkHttpClient,
        playerConfig: PlayerConfig,
        clientConfig: ClientConfig,
    ): DataSource.Factory? {
        // Makes sure the plugin matches these arguments, so a different account or offline mode
        // rebuilds it here.
        initialize(
            application = application,
            npawTrackingConfig = npawTrackingConfig,
            isOffline = isOffline,
            playerConfig = playerConfig,
            clientConfig = clientConfig,
        )
        // Each call wraps the plugin in a new balancer using the given OkHttp client, and returns
        // null when no plugin exists.
        return npawPlugin?.let {
            Media3ExoPlayerBalancer(it).apply {
                setCustomOkHttpClient(okHttpClient)
            }.dataSourceFactory
        }
    }

    override fun updateAnalyticsOptions(
        update: AnalyticsOptions.() -> Unit,
    ) {
        // The callback changes the plugin's live options object in place and is skipped when there
        // is no plugin.
        npawPlugin?.analyticsOptions?.let {
            update(it)
        }
    }

    override fun updateLoadBalancerOptions(update: BalancerOptions.() -> Unit) {
        npawPlugin?.balancerOptions?.let {
            update(it)
        }
    }

    override fun createAdapters(
        context: Context,
        player: LocalPlayer,
        videoOptions: VideoOptions,
        trackingConfig: NpawTrackingConfig,
        errorFiltering: ErrorFiltering,
        adsAdapter: AdAdapter<*>?,
    ): NpawAdapter? {
        Timber.d("Create NPAW Adapters for: ${videoOptions.contentTitle} player ${player.exoPlayer}")

        // The transform rewrites each exception with transformHttpException and publishes the
        // detailed message of the rewritten exception.
        val playerAdapter = object : CustomMedia3ExoPlayerAdapter(
            localPlayer = player,
            errorFiltering = errorFiltering,
            context = context,
            exoPlayer = player.exoPlayer,
            transformException = {
                transformHttpException(it).also { _ongoingErrorMessage.value = getDetailedErrorMessage(it) }
            },
        ) {
            override fun getPlayerName(): String {
                // For example, a React Native player named X reports as "X_nordic-android-player".
                return trackingConfig.reactNativePlayerInfo?.let { "${it.name}_nordic-android-player" }
                    ?: "nordic-android-player"
            }

            override fun getPlayerVersion(): String {
                return trackingConfig.reactNativePlayerInfo?.let { "${it.version}_2550.3" }
                    ?: "2550.3"
            }
        }
        // Null when no plugin exists, in which case createAdapters returns null as well.
        val videoAdapter = npawPlugin?.videoBuilder()
            ?.setPlayerAdapter(playerAdapter)
            ?.setAdAdapter(adsAdapter)
            ?.setOptions(videoOptions)
            ?.build()

        return videoAdapter?.let {
            NpawAdapterImpl(
                localPlayer = player,
                videoAdapter = it,
                adsAdapter = adsAdapter,
                errorFiltering = errorFiltering,
                playerAdapter = playerAdapter,
            )
        }
    }

    override fun sendOfflineEvents() {
        Timber.d("Send offline events")
        npawPlugin?.fireOfflineEvents()
    }

    override fun destroy() {
        Timber.d("Destroy $this")
        // Clearing the field makes the next initialize rebuild the plugin, even with the same
        // config.
        npawPlugin?.destroy()
        npawPlugin = null
    }
}
