/*
 * Sends tracking updates as JSON POSTs through OkHttp on the IO dispatcher. The two public calls
 * differ only in the URL and whether a bearer token header is added. Gson writes the data class
 * using its property names. A 401 becomes UnauthorizedException wrapping an IOException, so
 * callers can tell a rejected token from other failures; any other non-2xx status becomes
 * IOException.
 */
package se.tv4.nordicplayer.analytics.nordicvideotracking

import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.state.UnauthorizedException
import se.tv4.nordicplayer.util.getUserAgentVersionData
import se.tv4.nordicplayer.util.newDefaultOkHttpClientBuilder
import java.io.IOException

/**
 * Posts tracking updates as JSON to the collector: [endpointUrl] for a logged in user (with the `Authorization`
 * header), [anonymousEndpointUrl] otherwise. Both carry the `client` header.
 */
internal class NordicVideoTrackingApiImpl(
    private val endpointUrl: String,
    private val anonymousEndpointUrl: String,
    private val clientName: String,
    playerConfig: PlayerConfig,
    clientConfig: ClientConfig,
) : NordicVideoTrackingApi {
    /**
     * One client and one Gson per instance, reused for every update.
     */
    private val okHttpClient = newDefaultOkHttpClientBuilder(getUserAgentVersionData(playerConfig, clientConfig)).build()
    private val gson = Gson()

    override suspend fun sendAnonymousUpdate(data: NordicVideoTrackingData) {
        post(anonymousEndpointUrl, data, userToken = null)
    }

    override suspend fun sendUpdate(data: NordicVideoTrackingData, userToken: String) {
        post(endpointUrl, data, userToken)
    }

    /**
     * withContext moves the blocking execute off the caller's thread and suspends until the
     * response is handled.
     */
    private suspend fun post(url: String, data: NordicVideoTrackingData, userToken: String?) = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url)
            .header("client", clientName)
            .apply { if (userToken != null) header("Authorization", "Bearer $userToken") }
            .post(gson.toJson(data).toRequestBody("application/json".toMediaType()))
            .build()
        // 401 is checked first because it is also unsuccessful; this order decides which exception
        // is thrown. A 401 from the anonymous endpoint also gives UnauthorizedException.
        okHttpClient.newCall(request).execute().use { response ->
            if (response.code == 401) throw UnauthorizedException(IOException("HTTP 401 from $url"))
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} from $url")
        }
    }
}
