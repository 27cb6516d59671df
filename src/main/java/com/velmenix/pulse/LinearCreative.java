/*
 * Holds the fields of a VAST linear creative. copyFrom overwrites only the volume, click-through
 * URL, ad and creative ids, and the universal ad id with another creative's values.
 */
package com.velmenix.pulse;

import java.net.URL;
import java.util.List;

/**
 * VAST Linear Creative
 */
final class LinearCreative extends Creative {

    public enum SkipButtonMode {
        NEVER,
        ALWAYS,
        AFTER_FIRST_COMPLETION,
    }

    List<MediaFile> mediaFiles;
    URL clickThroughURL;
    boolean skippable;
    long durationMillis;
    float duration;
    float skipOffset;
    SkipButtonMode skipButtonMode;
    String title;
    float volume;

    /**
     * Media files, duration and skip settings are left unchanged, and universalAdId must be
     * non-null on both objects because it is dereferenced.
     */
    final void copyFrom(LinearCreative creative) {

        volume = creative.volume;

        clickThroughURL = creative.clickThroughURL;
        adId = creative.adId;
        creativeId = creative.creativeId;

        universalAdId.setIdentifier(creative.universalAdId.getIdentifier());
        universalAdId.setRegistry(creative.universalAdId.getRegistry());
    }
}
