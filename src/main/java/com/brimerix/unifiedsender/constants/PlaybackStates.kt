/*
 * Lists playback states, covering both in-progress steps such as Seeking and their completed forms
 * such as Seeked, and toString gives each as its "PlaybackStates."-prefixed string.
 */
package com.brimerix.unifiedsender.constants

enum class PlaybackStates(val state: String) {
    Buffering("PlaybackStates.Buffering"),
    Buffered("PlaybackStates.Buffered"),
    Finished("PlaybackStates.Finished"),
    Idle("PlaybackStates.Idle"),
    Loading("PlaybackStates.Loading"),
    Paused("PlaybackStates.Paused"),
    Playing("PlaybackStates.Playing"),
    Seeked("PlaybackStates.Seeked"),
    Seeking("PlaybackStates.Seeking"),
    Unknown("PlaybackStates.Unknown");

    override fun toString(): String = this.state
}
