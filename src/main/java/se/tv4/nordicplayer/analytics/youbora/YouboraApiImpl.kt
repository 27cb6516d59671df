/*
 * Sets up the NPAW unified analytics plugin once per account code, gives the player its
 * load-balancing media source factory, and builds a video tracker whose ad adapter type depends on
 * whether the current video is stitched live. Initialization happens only in
 * getMediaSourceFactory; the other two methods read the plugin singleton and do nothing or return
 * null when no instance exists.
 */
package se.tv4.nordicplayer.analytics.youbora

import android.app.Application
import android.content.Context

import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import com.npaw.UnifiedPlugin
import com.npaw.UnifiedPluginProvider
import com.npaw.analytics.core.options.AnalyticsOptions
import com.npaw.analytics.video.VideoOptions
import com.npaw.analytics.video.ads.AdAdapter
import com.npaw.extensions.Log
import com.npaw.ima.ImaAdapter
import com.npaw.media3.exoplayer.Media3ExoPlayerBalancer

import se.tv4.nordicplayer.analytics.ErrorFiltering
import se.tv4.nordicplayer.config.tracking.YouboraTrackingConfig
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.video.PlayVideo

import timber.log.Timber

// Account code the plugin was last initialized with, shared across instances
private var initializedForAccountCode: String? = null

internal class YouboraApiImpl : YouboraApi {

    override fun getMediaSourceFactory(
        application: Application,
        youboraTrackingConfig: YouboraTrackingConfig
    ): DefaultMediaSourceFactory? {
        val accountCode = youboraTrackingConfig.accountCode
        // Re-initializes only when the account code changes, so repeated calls with the same
        // config reuse the existing plugin; the file-level field is shared by every instance.
        if (accountCode != initializedForAccountCode) {
            UnifiedPluginProvider.initialize(
                UnifiedPlugin
                    .Builder(application = application, accountCode = accountCode)
                    .setLogLevel(Log.Level.INFO)
            )
            initializedForAccountCode = accountCode
        }

        // If the provider still has no instance, null is returned and the caller gets no media
        // source factory.
        val unifiedPlugin = UnifiedPluginProvider.getInstance() ?: return null

        return Media3ExoPlayerBalancer(unifiedPlugin).getMediaSourceFactory()
    }

    override fun updateAnalyticsOptions(update: (AnalyticsOptions) -> Unit) {
        // Skipped when no plugin exists, so update is never called in that case.
        UnifiedPluginProvider.getInstance()?.analyticsOptions?.apply {
            update(this)
        }
    }

    override fun createAdapters(
        context: Context,
        player: LocalPlayer,
        videoOptions: VideoOptions,
        errorFiltering: ErrorFiltering
    ): YouboraAdapter? {
        // A missing video, or one that is not a PlayVideo, counts as not stitched live, which
        // gives client-side ad tracking.
        val isStitchedLive = (player.video.value as? PlayVideo)?.isStitchedLive == true
        val adsAnalyticsType =
            if (isStitchedLive) AdAdapter.InsertionType.SERVER_SIDE else AdAdapter.InsertionType.CLIENT_SIDE
        val adapter = ImaAdapter(adsAnalyticsType)
        Timber.d("Create Youbora Adapters: $isStitchedLive, $adsAnalyticsType")

        val playerAdapter = object :
            FilteringMedia3ExoPlayerAdapter(errorFiltering, context, player.exoPlayer) {
            override fun getPlayerName(): String = "NeoPlayer"
            override fun getPlayerVersion(): String = "2409.2-release"
        }

        // The same isStitchedLive flag picks both the insertion type and the wrapper class, so the
        // two always match; returns null when no plugin instance exists.
        return UnifiedPluginProvider.getInstance()
            ?.videoBuilder()
            ?.apply {
                setPlayerAdapter(playerAdapter)
                setAdAdapter(adapter)
                setOptions(videoOptions)
            }?.build()
            ?.let {
                return if (isStitchedLive) {
                    // Server-side ad insertion (VelnoDex)
                    VelnoDexYouboraAdapterImpl(it, adapter, errorFiltering)
                } else {
                    // Client-side ad insertion
                    YouboraAdapterImpl(it, adapter, errorFiltering)
                }
            }
    }
}
