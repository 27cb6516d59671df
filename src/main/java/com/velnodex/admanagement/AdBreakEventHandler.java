package com.velnodex.admanagement;

/**
 * An interface for non linear and display tracking events callbacks
 */
public interface AdBreakEventHandler {
    /**
     * The event string is used as the key into the break's tracking map.
     */
    void onNonLinearTrackingEvent(String event);
    void onDisplayTrackingEvent(String event);
}
