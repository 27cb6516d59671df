/*
 * Groups settings for a test ad server as an immutable value; only userID must be given, and the
 * break points default to one comma-separated string.
 */
package se.tv4.nordicplayer.config.ads

/**
 * Most fields are nullable, so an explicit null overrides a default, while midRollAdBreakDuration
 * is a non-null UInt that cannot be negative.
 */
data class TestAdServerConfig(
    val consentCheck: Boolean? = true,
    val prerollAdBreak: Boolean? = false,
    val postrollAdBreak: Boolean? = true,
    val adBreakPoints: String? = "300,900",
    val midRollAdBreakDuration: UInt = 15u,
    val userID: String,
    val userOS: String? = "Android",
    val clientIP: String? = null,
    val minAdPodDuration: UInt? = 5u,
    val maxAdPodDuration: UInt? = 30u,
    val adPodSize: UInt? = 3u,
    val userAgent: String? = "Mozilla/5.0",
    val coll: String? = null
)
