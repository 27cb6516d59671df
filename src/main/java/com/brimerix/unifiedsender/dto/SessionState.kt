/*
 * Groups content, playback session state and optional auxiliary JSON; each instance's playback
 * state starts as a new PlaybackSessionState, never null.
 */
package com.brimerix.unifiedsender.dto

import org.json.JSONObject

data class SessionState(
    var content: Content? = null,
    var playbackSessionState: PlaybackSessionState = PlaybackSessionState(),
    var auxiliaryData: JSONObject? = null
) {
    override fun toString(): String {
        return "SessionState {content='$content', playbackSessionState='$playbackSessionState', auxiliaryData='$auxiliaryData' }"
    }
}
