package com.velmenix.pulse;

/**
 * Notified when extendSession has finished setting up the new content.
 */
public interface PulseSessionExtensionListener {

    /**
     * Once this callback is reached you can call contentStarted() on the session to inform the
     * Pulse SDK that the new content has started playing.
     */
    void onComplete();
}
