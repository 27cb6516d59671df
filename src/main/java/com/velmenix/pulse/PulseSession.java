package com.velmenix.pulse;

/**
 * Pulse session represents what you need to create in order to request ads once for each content player.
 */
public interface PulseSession {

    /**
     * When extending a session, you should inform the Pulse SDK when the new content will actually start playing.
     */
    void contentStarted();

    /**
     * Should be called when a player finishes playing to enable the Pulse SDK to finish the
     * content tracking events as well as ensure that any pending ad breaks are completed.
     */
    void contentFinished();

    /**
     * Call when the player pauses. This enables Pulse to properly set the content session state.
     */
    void contentPaused();

    /**
     * During playback you can obtain the current position within the content and pass that
     * information to the Pulse SDK to fire necessary content progress/heartbeat events to the ad
     * company.
     *
     * @param playbackPositionMillis the playback position within the content stream.
     */
    void contentPositionChanged(float playbackPositionMillis);

    /**
     * Starts the session.
     *
     * @param listener receives the events of the session
     */
    void startSession(PulseSessionListener listener);

    /**
     * Cancels current session in case you don't want to finish processing the requested ad break.
     * This is useful if the user navigates away from the player while ads are not finished
     * requesting or you end playback manually and don't want any ads anymore. Be sure to call this
     * after having contentFinished();
     * <p/>
     * Once the session is stopped with this call it cannot be restarted.
     */
    void stopSession();

    /**
     * A Pulse session is created for use with a single content stream. If the player instance is
     * being recycled and needs to support more than one content stream, you can reuse the existing
     * session by 'extending' in order to avoid re-creating Pulse related instances. All the same
     * requirements as createSession have to be met when extending the session.
     *
     * @param metadata        metadata of the new content
     * @param requestSettings content and ad parameters for the new content
     * @param callback        notified when the session has been extended
     */
    void extendSession(ContentMetadata metadata, RequestSettings requestSettings, PulseSessionExtensionListener callback);

}
