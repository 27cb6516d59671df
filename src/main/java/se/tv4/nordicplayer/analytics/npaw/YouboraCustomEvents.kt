/*
 * Fires custom events on an NPAW VideoAdapter under a composed, length-limited name.
 */
package se.tv4.nordicplayer.analytics.npaw

import com.npaw.analytics.video.VideoAdapter

private const val MAX_EVENT_NAME_LENGTH = 23

internal fun VideoAdapter.fireCustomEvent(event: NpawCustomEvent) {
    // E.g. END_CREDIT with x gives END_CREDIT(x), WARN: gives WARN:x; null adds nothing.
    val eventSuffix = when {
        event.eventName.useBrackets && event.extraParameter != null -> "(${event.extraParameter})"
        event.eventName.useBrackets.not() -> event.extraParameter.orEmpty()
        else -> ""
    }

    // Names over 23 characters are cut, possibly dropping a closing bracket.
    fireEvent(
        name = (event.eventName.value + eventSuffix).take(MAX_EVENT_NAME_LENGTH),
        params = null,
        topParams = null,
        nodeParams = null
    )
}
