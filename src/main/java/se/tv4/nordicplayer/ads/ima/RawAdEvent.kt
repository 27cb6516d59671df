package se.tv4.nordicplayer.ads.ima

import com.google.ads.interactivemedia.v3.api.AdErrorEvent

import se.tv4.nordicplayer.ads.velnodex.YoAdEvent

/**
 * Sealed class for encapsulating specific ad events and error events stemming from
 * different type of underlying Ad SDKs
 */
sealed class RawAdEvent {

    /**
     * Wrapper for the [com.google.ads.interactivemedia.v3.api.AdEvent] from
     * Google IMA.
     */
    class ImaAdEvent(val adEvent: com.google.ads.interactivemedia.v3.api.AdEvent) : RawAdEvent()

    /**
     * Wrapper for the [com.google.ads.interactivemedia.v3.api.AdErrorEvent] from
     * Google IMA.
     */
    class ImaErrorEvent(val errorEvent: AdErrorEvent) : RawAdEvent()

    /**
     * Wrapper for [YoAdEvent] from VelnoDex SDK.
     */
    class VelnoDexAdEvent(val adEvent: YoAdEvent) : RawAdEvent()
}
