package se.tv4.nordicplayer.ads.prism

import android.net.Uri
import androidx.core.net.toUri
import kotlin.time.Duration
import okhttp3.HttpUrl.Companion.toHttpUrl
import se.tv4.nordicplayer.ads.prism.data.PrismAdBreak

internal data class PrismLivePollerConfig(
    private val baseUrl: String,
    private val relativeUrl: String,
    val pollingInterval: Duration,
    val initialAdBreaks: List<PrismAdBreak>,
) {
    /**
     * Converts the provided configuration to a Uri for further loading updates,
     * or null if the relative url can't be resolved against the base url.
     * @param lastKnownAdBreakEnd the end of the last known ad break,
     * or null if no ad break end is known yet
     */
    internal fun toTrackingUri(lastKnownAdBreakEnd: Duration?): Uri? {
        // toHttpUrl throws on a malformed base URL; only a relative URL that cannot be resolved
        // returns null.
        val baseUrlObj = baseUrl.toHttpUrl().resolve(relativeUrl) ?: return null
        // startAfter replaces any existing value and is truncated to whole seconds, e.g. 95.8s
        // sends 95.
        val trackingUrl = lastKnownAdBreakEnd?.let { timePosition ->
            baseUrlObj
                .newBuilder()
                .setQueryParameter("startAfter", timePosition.inWholeSeconds.toString())
                .build()
        } ?: baseUrlObj

        return trackingUrl.toString().toUri()
    }
}
