/*
 * Carries one ad session's manifest link, expiry in epoch milliseconds, ad breaks, and optional
 * tracking URL and polling interval.
 */
package se.tv4.nordicplayer.ads.prism.data

import android.net.Uri
import kotlin.time.Duration

public data class PrismAdSession(
    val manifestUri: Uri,
    val sessionExpiresAtMsEpoch: Long,
    val adBreaks: List<PrismAdBreak>,
    val trackingUrl: String?,
    val pollingInterval: Duration?,
)
