/*
 * Provides a Youbora adapter for IMA ads. It hands raw IMA events straight to the NPAW ImaAdapter
 * and inherits fatal-error reporting and teardown.
 */
package se.tv4.nordicplayer.analytics.youbora

import com.npaw.analytics.video.VideoAdapter
import com.npaw.ima.ImaAdapter
import se.tv4.nordicplayer.ads.ima.RawAdEvent
import se.tv4.nordicplayer.analytics.ErrorFiltering
import timber.log.Timber

class YouboraAdapterImpl(
    videoAdapter: VideoAdapter,
    private val adsAdapter: ImaAdapter,
    errorFiltering: ErrorFiltering
) : BaseYouboraAdapter(videoAdapter, adsAdapter, errorFiltering) {
    override fun onAdEvent(rawAdEvent: RawAdEvent) {
        Timber.d("Report rawAdEvent to Youbora: $rawAdEvent")
        // IMA ad events and errors go to the ImaAdapter, which interprets them itself. Other
        // kinds, such as VelnoDex events, only produce a warning.
        when (rawAdEvent) {
            is RawAdEvent.ImaAdEvent -> adsAdapter.onAdEvent(rawAdEvent.adEvent)

            is RawAdEvent.ImaErrorEvent -> adsAdapter.onAdError(rawAdEvent.errorEvent)

            else -> {
                Timber.w("Unable to handle Ad Event: $rawAdEvent")
            }
        }
    }
}
