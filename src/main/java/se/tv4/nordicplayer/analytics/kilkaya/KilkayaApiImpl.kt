/*
 * Defines the Kilkaya collector API, its event and platform values, and an implementation that
 * sends one blocking GET per event. The URL is the configured base URL plus the app id, video
 * metadata, media length, platform and view time as query parameters. Responses outside the 2xx
 * range raise IOException. observeLifecycle passes provider.trackVideoEnd to repeatWhenStopped.
 */
package se.tv4.nordicplayer.analytics.kilkaya

import android.content.Context
import androidx.lifecycle.Lifecycle
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.config.tracking.KilkayaTrackingConfig
import se.tv4.nordicplayer.util.getUserAgentVersionData
import se.tv4.nordicplayer.util.newDefaultOkHttpClientBuilder
import se.tv4.nordicplayer.util.repeatWhenStopped
import se.tv4.nordicplayer.video.tracking.KilkayaTrackingMetadata
import java.io.IOException

interface KilkayaApi {
    /**
     * Blocks the calling thread until the response arrives, so it cannot run on Android's main
     * thread, which rejects network calls.
     */
    fun sendEvent(eventType: KilkayaEventType, viewTimeMs: Long)
}

/**
 * value is the string sent as the event parameter.
 */
enum class KilkayaEventType(val value: String) {
    AUTO("auto"),
    STOP("stop"),
}

/**
 * value is the string sent as the platform parameter.
 */
enum class KilkayaPlatform(val value: String) {
    MOBILE("mobile"),
    TV("tv"),
    OTHER("other"),
}

/** Sends each video event to the collector at `baseUrl` as a GET with the video's fields as query parameters. */
internal class KilkayaApiImpl(
    private val kilkayaTrackingConfig: KilkayaTrackingConfig,
    private val kilkayaTrackingMetadata: KilkayaTrackingMetadata,
    private val mediaLengthInSeconds: Int,
    private val platform: KilkayaPlatform,
    context: Context,
    playerConfig: PlayerConfig,
    clientConfig: ClientConfig,
) : KilkayaApi {
    /**
     * Built once per instance and used for every event.
     */
    private val okHttpClient = newDefaultOkHttpClientBuilder(getUserAgentVersionData(playerConfig, clientConfig)).build()

    override fun sendEvent(eventType: KilkayaEventType, viewTimeMs: Long) {
        // addQueryParameter encodes each value and appends it after any query the base URL already
        // has. viewTime is in whole seconds by integer division, so 1999 ms is sent as 1.
        val url = kilkayaTrackingConfig.baseUrl.toHttpUrl().newBuilder()
            .addQueryParameter("appId", kilkayaTrackingConfig.appId)
            .addQueryParameter("event", eventType.value)
            .addQueryParameter("title", kilkayaTrackingMetadata.videoTitle)
            .addQueryParameter("url", kilkayaTrackingMetadata.videoUrl)
            .addQueryParameter("type", kilkayaTrackingMetadata.videoType)
            .addQueryParameter("section", kilkayaTrackingMetadata.videoSection)
            .addQueryParameter("thumbnail", kilkayaTrackingMetadata.thumbnailUrl)
            .addQueryParameter("live", kilkayaTrackingMetadata.isLive.toString())
            .addQueryParameter("length", mediaLengthInSeconds.toString())
            .addQueryParameter("platform", platform.value)
            .addQueryParameter("viewTime", (viewTimeMs / 1000).toString())
            .build()
        // use closes the response even when the status check throws.
        okHttpClient.newCall(Request.Builder().url(url).build()).execute().use {
            if (!it.isSuccessful) throw IOException("HTTP ${it.code} from Kilkaya")
        }
    }
}

/** Ends the tracked view when the app goes to the background. */
internal suspend fun Lifecycle.observeLifecycle(provider: KilkayaAnalyticsProvider) {
    repeatWhenStopped { provider.trackVideoEnd() }
}
