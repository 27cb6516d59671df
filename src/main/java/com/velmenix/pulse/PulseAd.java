package com.velmenix.pulse;

/**
 * Used as a base class for the various types of ads supported by Pulse.
 */
public interface PulseAd {

    /**
     * The variants an ad can have.
     */
    enum Variant {
        /**
         * These two are the only variants.
         */
        VARIANT_NORMAL,
        VARIANT_SPONSOR,
    };
}
