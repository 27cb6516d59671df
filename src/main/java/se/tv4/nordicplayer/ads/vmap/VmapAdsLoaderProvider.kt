/*
 * Gives media3 one VmapAdsLoader per ad tag URI, building it on first request and returning the
 * cached instance after that. Each new loader takes its ad settings from the player config, is
 * bound to the ExoPlayer, and drops itself from the cache through its release callback.
 */
package se.tv4.nordicplayer.ads.vmap

import android.app.Application

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.source.ads.AdsLoader

import kotlinx.coroutines.CoroutineScope

import se.tv4.nordicplayer.player.LocalPlayer

import timber.log.Timber

internal class VmapAdsLoaderProvider(
    private val localPlayer: LocalPlayer,
    private val vmapService: VmapService,
    private val vmapAdTrackingService: VmapAdTrackingService,
    private val coroutineScope: CoroutineScope,
    private val application: Application,
) : AdsLoader.Provider {

    /**
     * Keyed by the ad tag URI string; entries leave only through a loader's onRelease callback or
     * clear.
     */
    private val adsTagToLoader = mutableMapOf<String, VmapAdsLoader>()

    /**
     * Only empties the map; the cached loaders are not released here.
     */
    fun clear() = adsTagToLoader.clear()

    override fun getAdsLoader(adsConfiguration: MediaItem.AdsConfiguration): VmapAdsLoader = getAdsLoader(
        adsConfiguration.adTagUri.toString(),
    )

    /**
     * Ad immunity and bitrate settings are read when the loader is built, so a cached loader keeps
     * its first values.
     */
    fun getAdsLoader(adTagUri: String): VmapAdsLoader {
        Timber.d("AdTagUri: $adTagUri")

        val existingInstance = adsTagToLoader.getOrDefault(adTagUri, null)

        if (existingInstance != null) {
            return existingInstance
        }

        // One ads loader is kept per adTagUri until it is released
        VmapAdsLoader(
            vmapService,
            vmapAdTrackingService,
            adImmunityTimeMs = localPlayer.playerConfig
                .playerSettings
                .adImmunityTimeMs,
            allowAdBitrateAdjustment = localPlayer.playerConfig
                .playerSettings
                .allowAdBitrateAdjustment,
            coroutineScope = coroutineScope,
            onRelease = { adsTagToLoader.remove(adTagUri) },
            application = application,
            localPlayer = localPlayer,
        ).also {
            it.setPlayer(localPlayer.exoPlayer)
            adsTagToLoader[adTagUri] = it
            return it
        }
    }
}
