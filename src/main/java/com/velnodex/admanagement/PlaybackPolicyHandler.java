package com.velnodex.admanagement;

import java.util.List;

/**
 * Interface for the policy methods that need to be implemented by the video player app.
 * <p>
 * Implementation of this interface allows the video player app to exercise fine-grained control
 * over the use of various features as well as baking custom business rules.
 * The implementation must manage the UI components as appropriate.
 */
public interface PlaybackPolicyHandler {

    /*
     * Notification methods which are invoked based on changes that
     * might affect ad delivery.
     */

    /**
     * Set the session mode.
     * If the session is a wrapped session creating an instance of a none-wrapped session,
     * the app must invoke Session.setSessionMode(Session.SessionMode).
     * <p>
     * Once the session has been created and configured the session mode must be
     * set via the Session object.
     *
     * @param mode New playback mode
     * @see Session.SessionMode
     */
    void setSessionMode(final Session.SessionMode mode);

    /**
     * Set the playback mode.
     * If the session is created from a wrapped stream of a none-wrapped session,
     * the app may invoke Session.setPlaybackMode(Session.PlaybackMode) to and the session
     * will report the correct playhead time.
     * @deprecated replaced by {@link PlaybackPolicyHandler#setSessionMode(Session.SessionMode)}
     * <p>
     * Once the session has been created and configured the playback mode will be
     * set via the Session object.
     *
     * @param mode New playback mode
     * @see Session.PlaybackMode
     */
    @Deprecated
    void setPlaybackMode(final Session.PlaybackMode mode);

    /**
     * Method to establish whether the player is currently between adverts (i.e.
     * the video content is being played).
     *
     * @param playhead   playhead position in ms
     * @param breaks List containing the advert breaks for the stream
     * @return <tt>true</tt> if player is not in the middle of an advert
     * <tt>false </tt>otherwise.
     */
    boolean canStop(final long playhead, final List<AdBreak> breaks);

    /**
     * Method to establish whether the player is able to pause playback.
     * <p>
     * Note: this method should also check whether the person watching the video is able to pause playback. It should force playback of the advert group to resume.
     *
     * @param playhead   playhead position in ms
     * @param breaks List containing the advert breaks for the stream
     * @return <tt>true</tt> if player can pause playback
     * <tt>false </tt>otherwise.
     */
    boolean canPause(final long playhead, final List<AdBreak> breaks);

    /**
     * Method which allows the app to change the playhead position to re-position if
     * the playhead has been sought over an advert boundary.
     * <p>
     * Note: If the user is able to seek forward, the app should report the seek position.
     *
     * @param newPlayhead position user wishes to seek to
     * @param breaks      List containing the advert breaks for the stream
     * @param playhead    playhead position in ms
     * @return value to set the playhead to long
     */
    long willSeekTo(final long newPlayhead, final List<AdBreak> breaks, final long playhead);

    /**
     * Method which receives notification of a seek that resulted in a forward or backward skip
     * beyond the length of the advert break.
     * <p>
     * This method is called when the user chooses not to watch the adverts and skips
     * over them by seeking backward or forward. This should force playback of the advert group to finish.
     *
     * @param seekFrom playhead position in ms prior to playhead skip
     * @param seekTo   playhead position in ms at which the playhead is placed after the skip
     * @param breaks   List containing the advert breaks for the stream
     */
    void didSeek(final long seekFrom, final long seekTo, final List<AdBreak> breaks);

    /*
     * Notification methods which are invoked based on changes caused by user interaction with the UI.
     * The notification enables the app to carry out the appropriate UI changes to
     * reflect the user resize or skip actions.
     */

    /**
     * Method which receives notification of the player view being resized.
     * <p>
     * Note: If the user is able to view advert information such as clickthrough, the app
     * should overlay the advert information over the UI when navigation controls are displayed
     * for example.
     *
     * @param resized  indicates if the user made the view larger or smaller
     * @param playhead current playback position in ms
     * @param breaks   List containing the advert breaks for the stream
     * @return <tt>true</tt> if the view was resized , <tt>false</tt> otherwise
     */
    boolean canResize(final boolean resized, final long playhead, final List<AdBreak> breaks);

    /**
     * Method which is used to specify if the user can scale the creative.
     * The use of this method is optional.
     *
     * @param scalable indicates if the user wants to enlarge/reduce the creative
     * @param playhead current playback position in ms
     * @param breaks   List containing the advert breaks for the stream
     * @return <tt>true</tt> if the creative was scaled, <tt>false</tt> otherwise
     */
    boolean canResizeCreative(final boolean scalable, final long playhead, final List<AdBreak> breaks);

    /**
     * Method which receives notification of the user muting or unmuting volume.
     * This method informs the app that the user has muted/unmuted the volume.
     *
     * @param mute     indicates if the user is muting or unmuting
     * @param playhead current playback position in ms
     * @param breaks   List containing the advert breaks for the stream
     * @return <tt>true</tt> if the user can mute/unmute <tt>false</tt> otherwise
     */
    boolean canChangeVolume(final boolean mute, final long playhead, final List<AdBreak> breaks);

    /**
     * Method which receives notification of the user clicking to view the click-through.
     * This method informs the app that the user has selected to 'clickthrough' on an advert.
     *
     * @param clickThroughUrl Clickthrough URL
     * @param playhead        current playback position in ms
     * @param breaks          List containing the advert breaks for the stream
     * @return <tt>true</tt> if the user can 'clickthrough' <tt>false</tt> otherwise
     */
    boolean canClickThrough(final String clickThroughUrl, final long playhead, final List<AdBreak> breaks);

    /**
     * Method which receives notification of the user attempting to skip an advert.
     * This method informs the app that the user has selected to skip over an advert to the
     * end of the advert break.
     *
     * @param skipFrom Position in ms from which the playhead jump takes place
     * @param breaks   List containing the advert breaks for the stream
     * @param skipTo   Position in ms to which the playhead is skipped to if successful
     * @return the time to seek to if skipping is permitted <tt>skipFrom</tt> if otherwise
     */
    int canSkip(final long skipFrom, final List<AdBreak> breaks, final long skipTo);

    /**
     * Method which receives notification of the user skipping over an advert (the result of canSkip).
     * This method informs the app that the user has skipped over an advert and the playhead has moved
     * forward to the end of the advert break.
     *
     * @param skipFrom Position in ms from which the playhead jump takes place
     * @param skipTo   Position in ms to which the playhead was moved to
     * @param breaks   List containing the advert breaks for the stream
     */
    void didSkip(final long skipFrom, final long skipTo, final List<AdBreak> breaks);
}
