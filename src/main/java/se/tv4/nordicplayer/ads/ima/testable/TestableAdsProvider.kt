/*
 * Supplies the IMA ads provider with a VMAP request URI for the test ad server, and passes the
 * event flows, scope, error state and local player to ImaAdsProvider unchanged. The whole query is
 * built once, while the object is constructed, from TestAdServerConfig and the client config in
 * PlayerInit. Later changes to either config do not reach adsUri. No pause-ad URI is offered.
 */
package se.tv4.nordicplayer.ads.ima.testable

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import se.tv4.nordicplayer.ads.AdsProviderName
import se.tv4.nordicplayer.ads.ima.AdEvent
import se.tv4.nordicplayer.ads.ima.ImaAdsProvider
import se.tv4.nordicplayer.ads.ima.PauseAdEvent
import se.tv4.nordicplayer.config.PlayerInit
import se.tv4.nordicplayer.config.ads.TestAdServerConfig
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.state.PlaybackException

/**
 * IMA ads provider that requests its VMAP from the test ad server,
 * with the query built from the test ad server config. */
class TestableAdsProvider(
    adEvents: Flow<AdEvent>,
    pauseAdEvents: Flow<PauseAdEvent>,
    coroutineScope: CoroutineScope,
    parentRecoverableError: StateFlow<PlaybackException?>,
    localPlayer: LocalPlayer,
    adsConfig: TestAdServerConfig,
    playerInit: PlayerInit

) : ImaAdsProvider(
    adEvents,
    pauseAdEvents,
    coroutineScope,
    parentRecoverableError,
    localPlayer
) {
    companion object {
        /**
         * Public, unlike the other constants, and the VMAP URL below is derived from it.
         */
        const val TEST_AD_SERVER_BASE_URL = "https://tv4play.adtest.eyevinn.technology/api/v1/"
        /**
         * The base URL ends in a slash, so appending vmap needs no separator.
         */
        private const val TEST_AD_SERVER_VMAP_URL = "${TEST_AD_SERVER_BASE_URL}vmap"

        /**
         * Short query keys for the test server, each filled from one config value in adsUri.
         */
        private const val PARAM_CONSENT_CHECK = "c"
        private const val PARAM_ADBREAK_POINTS = "bp"
        private const val PARAM_PREROLL_ADBREAK = "prr"
        private const val PARAM_POSTROLL_ADBREAK = "por"
        private const val PARAM_MIDROLL_DURATION = "dur"
        private const val PARAM_USER_ID = "uid"
        private const val PARAM_DEVICE_TYPE = "dt"
        private const val PARAM_SCREEN_SIZE = "ss"
        private const val PARAM_MIN_AD_POD_DURATION = "min"
        private const val PARAM_MAX_AD_POD_DURATION = "max"
        private const val PARAM_AD_POD_SIZE = "ps"
        private const val PARAM_USER_AGENT = "userAgent"
        private const val PARAM_COLL = "coll"
    }

    /**
     * Typed Nothing?, so null is its only possible value.
     */
    override val pauseAdsUri: Nothing? = null

    /**
     * Booleans and numbers become text through toString or templates. The screen size is joined as
     * width x height, so 1920 and 1080 give ss=1920x1080. appendQueryParameter encodes each value,
     * so spaces or & in userAgent or coll stay inside their parameter.
     */
    override val adsUri: Uri = Uri.parse(TEST_AD_SERVER_VMAP_URL).buildUpon()
        .appendQueryParameter(PARAM_CONSENT_CHECK, adsConfig.consentCheck.toString())
        .appendQueryParameter(PARAM_ADBREAK_POINTS, adsConfig.adBreakPoints)
        .appendQueryParameter(PARAM_PREROLL_ADBREAK, adsConfig.prerollAdBreak.toString())
        .appendQueryParameter(PARAM_POSTROLL_ADBREAK, adsConfig.postrollAdBreak.toString())
        .appendQueryParameter(PARAM_MIDROLL_DURATION, "${adsConfig.midRollAdBreakDuration}")
        .appendQueryParameter(PARAM_USER_ID, adsConfig.userID)
        .appendQueryParameter(PARAM_DEVICE_TYPE, "${playerInit.clientConfig.deviceType}")
        .appendQueryParameter(PARAM_SCREEN_SIZE,
            "${playerInit.clientConfig.screenWidth}x" +
                "${playerInit.clientConfig.screenHeight}")
        .appendQueryParameter(PARAM_MIN_AD_POD_DURATION, "${adsConfig.minAdPodDuration}")
        .appendQueryParameter(PARAM_MAX_AD_POD_DURATION, "${adsConfig.maxAdPodDuration}")
        .appendQueryParameter(PARAM_AD_POD_SIZE, "${adsConfig.adPodSize}")
        .appendQueryParameter(PARAM_USER_AGENT, adsConfig.userAgent)
        .appendQueryParameter(PARAM_COLL, adsConfig.coll).build()

    /**
     * Tags this provider as the TEST variant.
     */
    override val name: AdsProviderName = AdsProviderName.TEST
}
