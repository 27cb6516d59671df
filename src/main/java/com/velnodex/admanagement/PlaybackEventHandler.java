package com.velnodex.admanagement;

/**
 * Interface which defines methods for the notification of various playback events.
 * <p>
 * This interface declares methods that the AdManagement SDK will use to notify the video player app of important playback events such as
 * tracking playback position, managing volume, and timed metadata (<b>Deprecated</b>).
 * The video player app must implement these methods.
 */
public interface PlaybackEventHandler {

    /**
     * Size of the video player view
     */
    enum ViewSize {COLLAPSED, EXPANDED}

    /**
     * Supported tracking events that can be fired by the video player
     */
    enum PlayerEvent {
        /**
         * These are the values passed to onPlayerEvent together with the playhead in ms. Creatives
         * refuse player operation events in onTrackingEvent and direct callers to the
         * PlaybackEventHandler methods instead.
         */
        READY, START, STOP, PAUSE, RESUME, STALL, CONTINUE, ADVERT_REWIND, ADVERT_SKIP, SEEK
    }

    /**
     * Method which receives notifications of the video view size.
     * This method will be invoked whenever the video view size of the video player changes.
     * <p>
     * The app should perform the appropriate UI actions if necessary (for example, display
     * or hide control view).
     *
     * @param status New size of the video view
     */
    void onViewSizeChange(final ViewSize status);

    /**
     * Method which receives notifications regarding changes in volume status.
     * <p>
     * This method will be invoked whenever the mute/unmute status changes.
     *
     * @param mute Indicates if the video is muted or not
     */
    void onVolumeChange(final boolean mute);

    /**
     * Method which receives notification of a marker (e.g. advert event/heartbeat) being set.
     * <p>
     * This method will be invoked whenever a marker is set.
     *
     * @param meta Timed metadata object
     * @see TimedMetadata
     */
    @Deprecated
    void onTimedMetadata(final TimedMetadata meta);

    /**
     * Method which receives notification of the tracking events.
     * This method will be invoked whenever a tracking event occurs.
     *
     * @param status   Player tracking event
     * @param playhead Playhead position in ms at which event occurs
     * @see PlaybackEventHandler.PlayerEvent
     */
    void onPlayerEvent(final PlayerEvent status, final long playhead);

    /**
     * Method which notifies the Session of the playhead position to allow
     * the session to manage events triggered by playhead markers.
     *
     * @param playhead current playhead position in ms
     */
    void onPlayheadUpdate(final long playhead);
}
