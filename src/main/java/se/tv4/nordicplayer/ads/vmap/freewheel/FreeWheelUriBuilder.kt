package se.tv4.nordicplayer.ads.vmap.freewheel

import android.net.Uri

import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.PlayerInit
import se.tv4.nordicplayer.config.ads.FreeWheelAdsConfig
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.ads.FreeWheelAdsMetadata

/**
 * Utility for building FreeWheel URI parameters.
 */
internal object FreeWheelUriBuilder {

    /**
     * Builds the global parameters portion of the URI (everything before key-values).
     */
    fun buildGlobalParams(
        adsMetadata: FreeWheelAdsMetadata,
        adsConfig: FreeWheelAdsConfig,
        playVideo: PlayVideo,
        clientConfig: ClientConfig,
        isPauseAd: Boolean,
    ): String =
        addGlobalParams(
            Uri.Builder(),
            adsMetadata,
            adsConfig,
            playVideo,
            clientConfig,
            isPauseAd,
        ).build().toString()

    /**
     * Builds the key-values portion of the URI, without its leading character.
     */
    fun buildKeyValues(
        adsMetadata: FreeWheelAdsMetadata,
        playerInit: PlayerInit,
        playVideo: PlayVideo,
        adsConfig: FreeWheelAdsConfig,
        userId: () -> String?,
    ): String =
        addKeyValues(
            Uri.Builder(),
            adsMetadata,
            playerInit,
            playVideo,
            adsConfig,
            userId,
        ).build().toString().drop(1)

    /**
     * Builds the pause ad slot parameters portion of the URI, without its leading character.
     */
    fun buildParamsForPauseAdSlot(
        adsConfig: FreeWheelAdsConfig,
    ): String =
        addParamsForPauseAdSlot(
            Uri.Builder(),
            adsConfig,
        ).build().toString().drop(1)
}
