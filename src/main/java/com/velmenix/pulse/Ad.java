/*
 * Data model for one ad. It holds descriptive fields, pricing, categories, surveys, verifications,
 * optional passback ads and a TrackingMap that getTracking returns. AdRequester reads
 * passbackEnabled, passbackAds and inPassbackRequest to decide whether a passback may be
 * requested. It clears pendingTrackables and pendingErrors before starting one.
 */
package com.velmenix.pulse;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

final class Ad implements NonLinearCreative {
    CreativeInfo creative;
    int adCount = 1;
    AdSystem adSystem = new AdSystem();
    String adSystemName;
    String adSystemVersion;
    String adTitleText;
    List<AdCategory> categories = new ArrayList();
    URL clickThroughUrl = null;
    String creativeId;
    String description;
    float duration;
    /**
     * True while a passback request for this ad is outstanding; AdRequester rejects a second
     * passback until a listener callback sets it back to false.
     */
    boolean inPassbackRequest = false;
    String mediaUrl;
    boolean passbackEnabled = true;
    List<Ad> passbackAds;
    List<CompanionElement> pendingErrors = new ArrayList();
    List<Creative> pendingTrackables = new ArrayList();
    AdPricing pricing = new AdPricing();
    int sequence;
    float skipOffset = 4.0f;
    boolean isSkippable;
    List<AdSurvey> surveys = new ArrayList();
    final TrackingMap tracking = new TrackingMap();
    String title;
    Type type;
    List<AdVerification> verifications = new ArrayList();
    Variant variant;
    boolean isReady = false;
    boolean isWrapper;
    String id;
    boolean isInline;
    String advertiserName;

    public enum Type {
        UNKNOWN,
        INVENTORY,
        STANDARD_SPOT,
        STANDARD_OVERLAY,
        VIDEO_OVERLAY,
        IMAGESET_OVERLAY,
        SPLASH_OVERLAY,
        STANDARD_SPLASH
    }

    public enum Variant {
        VARIANT_NORMAL,
        VARIANT_SPONSOR
    }

    /**
     * All three must hold: passbacks enabled, a non-null list and at least one entry. For example,
     * passbackEnabled false with two passback ads gives false.
     */
    public final boolean hasPassbacks() {
        return this.passbackEnabled && this.passbackAds != null && !this.passbackAds.isEmpty();
    }

    @Override
    public final TrackingMap getTracking() {
        return this.tracking;
    }
}
