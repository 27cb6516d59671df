package com.velmenix.pulse;

/**
 *  The PulseSession delegate. Used to communicate various events from the Pulse SDK to the client.
 */
public interface PulseSessionListener {

    /**
     * Notifies the client that the content can start playing.
     */
    void startContentPlayback();

    /**
     * Notifies the client of ad breaks and provides a way to control ad breaks playback.
     * New ad breaks can be received while other ad breaks are playing.
     *
     * @param pulseAdBreak the ad break to start
     */
    void startAdBreak(PulseAdBreak pulseAdBreak);

    /**
     * Notifies the client that the ad break can start playing as it was requested by a content
     * position change event. The client should always start playing the received ad break when this
     * callback is reached.
     *
     * @param linearAd the ad to play
     */
    void startAdPlayback(PulseVideoAd linearAd, float preloadTime);

    /**
     * Receives a pause ad to show. Call adDisplayed on it once it is on screen. Calls made in the
     * wrong state are reported through illegalOperationOccurred.
     */
    void showPauseAd(PulsePauseAd pauseAd);

    /**
     * Called when the session has no more scheduled ad breaks to process.
     */
    void sessionEnded();


    /**
     * Called when there is evidence of an attempt by a client to perform an operation that is not allowed.
     * @param error a detailed error message.
     */
    void illegalOperationOccurred(Error error);

}
