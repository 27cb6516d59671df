package com.velmenix.pulse;

/**
 * Reports any possible ad errors that could occur during playback.
 */
public enum PulseAdError {

    /**
     * A client passes one of these to adFailed, and it is mapped to a tracking error.
     */
    REQUEST_FAILED,
    REQUEST_TIMED_OUT,
    NO_SUPPORTED_MEDIA_FILE,
    COULD_NOT_PLAY
}
