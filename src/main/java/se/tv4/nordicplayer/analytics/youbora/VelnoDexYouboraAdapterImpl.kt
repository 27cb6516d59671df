/*
 * Translates VelnoDex ad events into explicit calls on the NPAW ImaAdapter, mapping each IMA event
 * type to the matching fire method. Fatal-error reporting and teardown come from
 * BaseYouboraAdapter.
 */
package se.tv4.nordicplayer.analytics.youbora

import com.google.ads.interactivemedia.v3.api.AdEvent
import com.npaw.analytics.video.VideoAdapter
import com.npaw.ima.ImaAdapter
import se.tv4.nordicplayer.ads.ima.RawAdEvent
import se.tv4.nordicplayer.analytics.ErrorFiltering
import timber.log.Timber

class VelnoDexYouboraAdapterImpl(
    videoAdapter: VideoAdapter,
    private val adsAdapter: ImaAdapter,
    errorFiltering: ErrorFiltering
) : BaseYouboraAdapter(videoAdapter, adsAdapter, errorFiltering) {
    override fun onAdEvent(rawAdEvent: RawAdEvent) {
        // Other RawAdEvent kinds are ignored without logging.
        if (rawAdEvent is RawAdEvent.VelnoDexAdEvent) {
            Timber.d("Report VelnoDexAdEvent to Youbora: $rawAdEvent")

            // The params are copied into a mutable map. When the event has none, null is passed on
            // to the fire calls.
            val params = rawAdEvent.adEvent.params?.toMutableMap()

            when (rawAdEvent.adEvent.type) {
                AdEvent.AdEventType.AD_BREAK_STARTED -> adsAdapter.fireAdBreakStart(params)

                AdEvent.AdEventType.STARTED -> adsAdapter.fireStart(params)

                // Quartile calls pass only the index 1 to 3 and drop the params.
                AdEvent.AdEventType.FIRST_QUARTILE -> adsAdapter.fireQuartile(1)

                AdEvent.AdEventType.MIDPOINT -> adsAdapter.fireQuartile(2)

                AdEvent.AdEventType.THIRD_QUARTILE -> adsAdapter.fireQuartile(3)

                // COMPLETED is reported as a stop; SKIPPED sends no params.
                AdEvent.AdEventType.COMPLETED -> adsAdapter.fireStop(params)

                AdEvent.AdEventType.SKIPPED -> adsAdapter.fireSkip()

                AdEvent.AdEventType.PAUSED -> adsAdapter.firePause(params)

                AdEvent.AdEventType.RESUMED -> adsAdapter.fireResume(params)

                AdEvent.AdEventType.CLICKED -> adsAdapter.fireClick(params)

                AdEvent.AdEventType.AD_BREAK_ENDED -> adsAdapter.fireAdBreakStop(params)

                else -> {
                    // Any other event type only produces a warning and makes no Youbora call.
                    Timber.w("Unable to handle event: ${rawAdEvent.adEvent.type}")
                }
            }
        }
    }
}
