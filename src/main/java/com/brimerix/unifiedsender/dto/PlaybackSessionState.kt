/*
 * Holds a mutable snapshot of a playback session: position, length, live and ad-break flags,
 * playback state, stream type, restrictions and tracks. Every field has a default, so a call with
 * no arguments gives a session in the Unknown state, with no ads and a position of zero.
 */
package com.brimerix.unifiedsender.dto

import com.brimerix.unifiedsender.constants.PlaybackStates
import com.brimerix.unifiedsender.constants.StreamTypes

data class PlaybackSessionState(
    var advertisementBreaks: List<AdvertisementBreak>? = null,
    var currentTime: Double = 0.0,
    var duration: Double = -1.0,
    var epochInformation: EpochInformation? = null,
    var inAdvertisementBreak: Boolean = false,
    var live: Boolean = false,
    var playbackState: PlaybackStates = PlaybackStates.Unknown,
    var seekableRange: SeekableRange? = null,
    var streamRestrictions: StreamRestrictions = StreamRestrictions(),
    var streamType: StreamTypes = StreamTypes.Unknown,
    var timeline: List<Any>? = null,
    var tracks: Tracks? = null,
) {
    override fun toString(): String {
        return "PlaybackSessionState { advertisementBreaks='" + this.advertisementBreaks + "', currentTime='" + this.currentTime + "', duration='" + this.duration + "', epochInformation='" + this.epochInformation + "', inAdvertisementBreak='" + this.inAdvertisementBreak + "', live='" + this.live + "', playbackState='" + this.playbackState + "', seekableRange='" + this.seekableRange + "', streamRestrictions='" + this.streamRestrictions + "', streamType='" + this.streamType + "', timeline='" + this.timeline + "', tracks='" + this.tracks + "' }";
    }
}
