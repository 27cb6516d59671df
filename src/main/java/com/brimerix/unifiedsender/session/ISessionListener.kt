package com.brimerix.unifiedsender.session

import com.brimerix.unifiedsender.event.session.AdvertisementBreakEnded
import com.brimerix.unifiedsender.event.session.AdvertisementBreakStarted
import com.brimerix.unifiedsender.event.session.AdvertisementBreaksUpdated
import com.brimerix.unifiedsender.event.session.AdvertisementEnded
import com.brimerix.unifiedsender.event.session.AdvertisementStarted
import com.brimerix.unifiedsender.event.session.AudioTrackChanged
import com.brimerix.unifiedsender.event.session.ContentChanged
import com.brimerix.unifiedsender.event.session.ContentStopped
import com.brimerix.unifiedsender.event.session.ContentUpdated
import com.brimerix.unifiedsender.event.session.Destroyed
import com.brimerix.unifiedsender.event.session.Error
import com.brimerix.unifiedsender.event.session.NextCountdownStarted
import com.brimerix.unifiedsender.event.session.PlaybackStateChanged
import com.brimerix.unifiedsender.event.session.ReceiverStateChanged
import com.brimerix.unifiedsender.event.session.SeekableRangeUpdated
import com.brimerix.unifiedsender.event.session.StreamRestrictionsUpdated
import com.brimerix.unifiedsender.event.session.TextTrackChanged
import com.brimerix.unifiedsender.event.session.TimeUpdate
import com.brimerix.unifiedsender.event.session.VolumeChanged

/**
 * Session listener interface
 */
interface ISessionListener {

    /**
     * The session has received an update of the
     * content currently being played.
     */
    fun onContentUpdated(event: ContentUpdated) {

    }

    /**
     * Playback has stopped by the user.
     */
    fun onContentStopped(event: ContentStopped) {

    }

    /**
     * The session has been destroyed due
     * to a stop event.
     */
    fun onDestroyed(event: Destroyed) {
    }

    /**
     * A receiver type has been selected
     */
    fun onReceiverStateChanged(event: ReceiverStateChanged) {

    }

    /**
     * Playback has changed by the user,
     * waiting to buffer certain things.
     */
    fun onPlaybackStateChanged(event: PlaybackStateChanged) {

    }

    /**
     * Content has finished.
     */
    fun onContentChanged(event: ContentChanged) {
    }

    /**
     * An error has occurred on the session layer.
     */
    fun onError(event: Error) {

    }

    /**
     * Time information about the content.
     */
    fun onTimeUpdate(event: TimeUpdate) {
    }

    /**
     * Audio track changed for
     * video content.
     */
    fun onAudioTrackChanged(event: AudioTrackChanged) {
    }

    /**
     * Text track change for
     * video content.
     */
    fun onTextTrackChanged(event: TextTrackChanged) {
    }

    /**
     * A URL has been received, and the content
     * for it is about to be played.
     */
    fun onNextCountdownStarted(event: NextCountdownStarted) {
    }

    /**
     * A temporary advertisement has started.
     */
    fun onAdvertisementStarted(event: AdvertisementStarted) {
    }

    /**
     * A temporary advertisement has stopped.
     */
    fun onAdvertisementEnded(event: AdvertisementEnded) {
    }

    /**
     * The advertisement break VAST tag has started.
     */
    fun onAdvertisementBreakStarted(event: AdvertisementBreakStarted) {
    }

    /**
     * The advertisement break VAST tag has ended.
     */
    fun onAdvertisementBreakEnded(event: AdvertisementBreakEnded) {
    }

    /**
     * Receiver restrictions for the current stream,
     * volume adjust or seek stream position.
     */
    fun onStreamRestrictionsUpdated(event: StreamRestrictionsUpdated) {
    }

    /**
     * Seekable stream range updated.
     */
    fun onSeekableRangeUpdated(event: SeekableRangeUpdated) {
    }

    /**
     * Receiver volume level or mute status
     * has changed.
     */
    fun onVolumeChanged(event: VolumeChanged) {
    }

    /**
     * Advertisement break triggers.
     */
    fun onAdvertisementBreaksUpdated(event: AdvertisementBreaksUpdated) {
    }
}
