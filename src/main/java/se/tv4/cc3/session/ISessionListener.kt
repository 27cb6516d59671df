/*
 * Callback surface for cast session updates: ad breaks and markers, asset and metadata changes,
 * audio and subtitle tracks, progress, playback state and capabilities, and errors.
 */
package se.tv4.cc3.session

import se.tv4.cc3.CastError
import se.tv4.cc3.dto.cc3.AdMarker
import se.tv4.cc3.dto.cc3.CastAssetMetadata
import se.tv4.cc3.dto.cc3.LiveVideoProgress
import se.tv4.cc3.dto.cc3.MediaTrack
import se.tv4.cc3.dto.cc3.PlaybackCapabilities
import se.tv4.cc3.dto.cc3.PlaybackState
import se.tv4.cc3.dto.cc3.VideoProgress

/**
 * Every method has an empty default body, so implementers override just the updates they need and
 * ignore the rest.
 */
interface ISessionListener {
    fun onAdMarkersChanged(event: List<AdMarker>) {}
    fun onAdvertisementBreakEnded() {}
    fun onAdvertisementBreakStarted() {}
    fun onAdvertisementEnded() {}
    fun onAdvertisementStarted() {}
    fun onAssetIdUpdated(event: String) {}
    fun onAudioTracksUpdated(event: List<MediaTrack>) {}
    fun onCastError(castError: CastError) {}
    fun onCastMetadataUpdated(event: CastAssetMetadata) {}
    fun onChromecastStateUpdated(event: Boolean) {}
    fun onLiveProgressUpdated(event: LiveVideoProgress) {}
    fun onPlaybackCapabilitiesChanged(event: PlaybackCapabilities) {}
    fun onPlaybackStateChanged(event: PlaybackState) {}
    fun onProgressUpdated(event: VideoProgress) {}
    fun onSubtitlesUpdated(event: List<MediaTrack>) {}
}
