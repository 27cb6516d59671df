/*
 * Groups one optional block per tracking service, each read from a JSON key that differs from its
 * property name.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor that Gson calls. Any
 * block missing from the JSON therefore keeps its null default.
 */
data class TrackingData(
    @SerializedName("videoplaza")
    val pulseTrackingData: PulseTrackingData? = null,
    @SerializedName("youbora")
    val npawTrackingData: NpawTrackingData? = null,
    @SerializedName("nielsen")
    val nielsenTrackingData: NielsenTrackingData? = null,
    @SerializedName("linkPulse")
    val kilkayaTrackingData: KilkayaTrackingData? = null,
    @SerializedName("videoTracking")
    val nordicVideoTrackingData: NordicVideoTrackingData? = null,
    @SerializedName("finnpanel")
    val finnPanelTrackingData: FinnPanelTrackingData? = null,
    @SerializedName("kantar")
    val kantarTrackingData: KantarTrackingData? = null
)
