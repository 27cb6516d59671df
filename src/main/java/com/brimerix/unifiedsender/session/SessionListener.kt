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
 * The unified session listener implements the different
 * events for the unified sender session.
 */
abstract class SessionListener : ISessionListener {

    /**
     * A receiver type has been selected
     */
    override fun onReceiverStateChanged(event: ReceiverStateChanged) {}

    /**
     * Playback has stopped by the user.
     */
    override fun onContentStopped(event: ContentStopped) {}

    /**
     * The session has received an update of the
     * content currently being played.
     */
    override fun onContentUpdated(event: ContentUpdated) {}

    /**
     * The session has been destroyed due
     * to a stop event.
     */
    override fun onDestroyed(event: Destroyed) {}

    /**
     * Playback has changed by the user,
     * waiting to buffer certain things.
     */
    override fun onPlaybackStateChanged(event: PlaybackStateChanged) {
        // Calls the ISessionListener default body, which is empty. This override therefore behaves
        // like the other empty overrides here, and a subclass overriding it loses nothing by not
        // calling super.
        super.onPlaybackStateChanged(event)
    }

    /**
     * Content has finished.
     */
    override fun onContentChanged(event: ContentChanged) {}

    /**
     * An error has occurred on the session layer.
     */
    override fun onError(event: Error) {}

    /**
     * Time information about the content.
     */
    override fun onTimeUpdate(event: TimeUpdate) {}

    /**
     * Audio track changed for
     * video content.
     */
    override fun onAudioTrackChanged(event: AudioTrackChanged) {}

    /**
     * Text track change for
     * video content.
     */
    override fun onTextTrackChanged(event: TextTrackChanged) {}

    /**
     * A URL has been received, and the content
     * for it is about to be played.
     */
    override fun onNextCountdownStarted(event: NextCountdownStarted) {}

    /**
     * A temporary advertisement has started.
     */
    override fun onAdvertisementStarted(event: AdvertisementStarted) {}

    /**
     * A temporary advertisement has stopped.
     */
    override fun onAdvertisementEnded(event: AdvertisementEnded) {}

    /**
     * The advertisement break VAST tag has started.
     */
    override fun onAdvertisementBreakStarted(event: AdvertisementBreakStarted) {}

    /**
     * The advertisement break VAST tag has ended.
     */
    override fun onAdvertisementBreakEnded(event: AdvertisementBreakEnded) {}

    /**
     * Receiver restrictions about the stream,
     * volume, adjust, and seek.
     */
    override fun onStreamRestrictionsUpdated(event: StreamRestrictionsUpdated) {
    }

    /**
     * Seekable range updated.
     */
    override fun onSeekableRangeUpdated(event: SeekableRangeUpdated) {
        // Same as onPlaybackStateChanged: it delegates to an empty interface default. Because
        // SessionListener implements every ISessionListener method, a subclass only needs to
        // override the events it handles.
        super.onSeekableRangeUpdated(event)
    }

    /**
     * Receiver volume level or is muted
     */
    override fun onVolumeChanged(event: VolumeChanged) {
    }

    /**
     * Advertisement break triggers.
     */
    override fun onAdvertisementBreaksUpdated(event: AdvertisementBreaksUpdated) {
        // This is one of only three methods here that delegate to the interface defaults. If a
        // default in ISessionListener ever gains a body, only these three will run it. The
        // remaining overrides stay empty and would keep doing nothing.
        super.onAdvertisementBreaksUpdated(event)
    }
}
