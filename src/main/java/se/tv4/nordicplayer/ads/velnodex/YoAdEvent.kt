/*
 * Pairs an IMA ad event type with optional string parameters, null by default.
 */
package se.tv4.nordicplayer.ads.velnodex

import com.google.ads.interactivemedia.v3.api.AdEvent

data class YoAdEvent(val type: AdEvent.AdEventType, val params: Map<String, String>? = null)
