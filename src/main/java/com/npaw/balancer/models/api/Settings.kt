package com.npaw.balancer.models.api

import android.os.SystemClock
import com.npaw.diagnostics.DiagnosticOptions
import com.squareup.moshi.JsonClass

/**
 * The balancer API's decision for a manifest: the CDNs in priority order, how to switch between them, and the
 * tuning in [customData]. A default instance switches nothing.
 */
@JsonClass(generateAdapter = true)
data class Settings(
    val UUID: String? = null,
    val activeSwitching: SwitchingMethod = SwitchingMethod.NONE,
    val providersCdnList: List<CdnInfo> = emptyList(),
    val p2p: P2pSettings? = null,
    val noProbing: Boolean? = null,
    val debug: Boolean? = null,
    val minimumBandwidthBitsPerSecond: Double = 0.0,
    val decisionReloadIntervalPerManifestMilliseconds: Long? = null,
    val customData: CustomData = CustomData()
) {
    data class P2pSettings(val enabled: Boolean = false)

    private val createdAtMilliseconds = SystemClock.elapsedRealtime()

    val activeCdnList: List<CdnInfo>
        get() = providersCdnList.filter { it.isActive }

    val activeCdnHostSet: Set<String>
        get() = activeCdnList.mapNotNull { it.host }.toSet()

    /** The API's diagnostic tool settings, read as the balancer's [DiagnosticOptions]. */
    val diagnosticTool: DiagnosticOptions?
        get() = customData.diagnosticConfigSettings?.toDiagnosticOptions()

    val cdnBandwidthEstimationSettings: CdnBandwidthEstimationSettings
        get() = customData.cdnBandwidthEstimationSettings

    val cdnTimeoutSettings: CdnTimeoutSettings
        get() = customData.cdnTimeoutSettings

    val latencyProbeSettings: LatencyProbeSettings
        get() = customData.latencyProbeSettings

    val durationSinceInitMilliseconds: Long
        get() = SystemClock.elapsedRealtime() - createdAtMilliseconds

    /** Whether these settings are too recent to ask the API again for the same manifest. */
    val withinDecisionCallWaitTime: Boolean
        get() = durationSinceInitMilliseconds < cdnTimeoutSettings.decisionCallWaitTime

    fun getDecisionReloadIntervalPerManifestMilliseconds(): Long =
        decisionReloadIntervalPerManifestMilliseconds ?: cdnTimeoutSettings.decisionCallWaitTime
}
