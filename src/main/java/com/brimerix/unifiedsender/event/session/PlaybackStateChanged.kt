/*
 * Session event carrying the new PlaybackStates value, tagged "session:playbackstatechanged"
 * through the SessionEvents string.
 */
package com.brimerix.unifiedsender.event.session

import com.brimerix.unifiedsender.constants.PlaybackStates
import com.brimerix.unifiedsender.event.Event

class PlaybackStateChanged(val playbackState: PlaybackStates): Event(SessionEvents.PlaybackStateChanged.toString()) {

    override fun toString(): String {
        return "Session.PlaybackStateChanged { type='$type', playbackState='$playbackState' }"
    }
}
