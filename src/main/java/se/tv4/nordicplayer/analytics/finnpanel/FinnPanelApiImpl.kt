package se.tv4.nordicplayer.analytics.finnpanel

import android.content.Context
import retrofit2.Retrofit
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.util.getUserAgentVersionData
import se.tv4.nordicplayer.util.newDefaultOkHttpClientBuilder
import se.tv4.nordicplayer.video.tracking.FinnPanelTrackingMetadata

interface FinnPanelApi {
    suspend fun sendDeviceId(deviceId: String)
}

/** Reports the device id to the panel's endpoint: GET `{endpointUrl}/?device_id=…`. */
internal class FinnPanelApiImpl(
    context: Context,
    finnPanelTrackingMetadata: FinnPanelTrackingMetadata,
    playerConfig: PlayerConfig,
    clientConfig: ClientConfig,
) : FinnPanelApi {
    private val restApi = Retrofit.Builder()
        .baseUrl(finnPanelTrackingMetadata.endpointUrl)
        .client(newDefaultOkHttpClientBuilder(getUserAgentVersionData(playerConfig, clientConfig)).build())
        .build()
        .create(FinnPanelRestApi::class.java)

    override suspend fun sendDeviceId(deviceId: String) = restApi.sendDeviceId(deviceId)
}
