package com.velnodex.admanagement;

/**
 * Events that the player or UI reports for a creative it presents.
 */
public interface CreativeEventHandler
{
    /** The user clicked through the creative. */
    void onClickThrough();

    /** A tracking event of the creative occurred. */
    void onTrackingEvent(String eventName);

    /** The creative was shown or hidden. */
    void setVisible(boolean visibility);
}
