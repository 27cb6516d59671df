/*
 * Holds a custom NPAW event name with an optional extra parameter string.
 */
package se.tv4.nordicplayer.analytics.npaw

data class NpawCustomEvent(
    val eventName: NpawCustomEventName,
    val extraParameter: String? = null,
)
