/*
 * Reports a tracking event by sending a GET to its URL through the given OkHttp client and
 * discarding the result.
 */
package se.tv4.nordicplayer.ads.vmap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import se.tv4.nordicplayer.ads.vmap.data.VastTrackingEvent
import se.tv4.nordicplayer.util.makeGetHttpRequestBinary

internal class VmapAdTrackingServiceImpl(
    private val httpClient: OkHttpClient,
) : VmapAdTrackingService {

    override suspend fun trackEvent(event: VastTrackingEvent) {
        // The blocking request runs on the IO dispatcher, so callers may suspend from any thread.
        withContext(Dispatchers.IO) {
            makeGetHttpRequestBinary(httpClient, url = event.url)
        }
    }
}
