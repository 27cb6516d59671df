/*
 * Sends the device id to a panel endpoint through a Retrofit client for FinnPanelRestApi. The base
 * URL is the endpoint's root, and the OkHttp client carries user-agent data built from the player
 * and client configs. sendDeviceId passes straight through to the REST call.
 */
package se.tv4.nordicplayer.analytics.finnpanel

import android.content.Context
import okhttp3.HttpUrl.Companion.toHttpUrl
import retrofit2.Retrofit
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.util.getUserAgentVersionData
import se.tv4.nordicplayer.util.newDefaultOkHttpClientBuilder
import se.tv4.nordicplayer.video.tracking.FinnPanelTrackingMetadata

interface FinnPanelApi {
    suspend fun sendDeviceId(deviceId: String)
}

/** Reports the device id to the panel's endpoint: GET `/?device_id=…` on the endpoint's host (its path is not kept). */
internal class FinnPanelApiImpl(
    context: Context,
    finnPanelTrackingMetadata: FinnPanelTrackingMetadata,
    playerConfig: PlayerConfig,
    clientConfig: ClientConfig,
) : FinnPanelApi {
    private val restApi = Retrofit.Builder()
        .baseUrl(finnPanelTrackingMetadata.endpointUrl.toHttpUrl().resolve("/")!!)
        .client(newDefaultOkHttpClientBuilder(getUserAgentVersionData(playerConfig, clientConfig)).build())
        .build()
        .create(FinnPanelRestApi::class.java)

    /**
     * Suspends until the call finishes; any error from the call reaches the caller.
     */
    override suspend fun sendDeviceId(deviceId: String) = restApi.sendDeviceId(deviceId)
}
