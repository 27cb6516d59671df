/*
 * Extension functions that translate player error categories and custom analytics events into NPAW
 * custom events.
 */
package se.tv4.nordicplayer.analytics.npaw

import se.tv4.nordicplayer.analytics.CustomAnalyticsEvent
import se.tv4.nordicplayer.state.ErrorCategory

/**
 * Only three categories map to an event name. Every other category returns null, which callers can
 * use to skip reporting.
 */
internal fun ErrorCategory.toCustomEventName(): NpawCustomEventName? = when (this) {
    ErrorCategory.PROXY_BLOCKED -> NpawCustomEventName.PROXY_BLOCKED
    ErrorCategory.INVALID_GEO_LOCATION -> NpawCustomEventName.INVALID_GEO_LOCATION
    ErrorCategory.STREAM_LIMIT -> NpawCustomEventName.STREAM_LIMIT_REACHED
    else -> null
}

/**
 * This `when` has no else branch, so it is exhaustive over the three shown subtypes. If another
 * subtype is added, the expression stops compiling until it gets a branch.
 */
internal fun CustomAnalyticsEvent.toNpawCustomEvent(): NpawCustomEvent = when (this) {
    is CustomAnalyticsEvent.PipStart -> NpawCustomEvent(NpawCustomEventName.PIP_START)
    is CustomAnalyticsEvent.PipStop -> NpawCustomEvent(NpawCustomEventName.PIP_STOP)
    is CustomAnalyticsEvent.PendingSeekAfterAdBreak -> NpawCustomEvent(NpawCustomEventName.PENDING_SEEK_AFTER_AD_BREAK)
}
