/*
 * Holds one pause-ad opportunity, taken from the first ad of the first group in an AdResponse.
 * processAd filters that ad by type, wraps it in a PauseAd, and asks the outer listener to display
 * it. This object registers itself as the PauseAd's listener and forwards start, end and
 * illegal-operation events outward. When the ad ends, both references are cleared.
 */
package com.velmenix.pulse;

/**
 * Maintains the state of a pause ad opportunity.
 */
final class PauseInsertionPoint implements PauseAd.Listener {

    public interface Listener {
        public void startAdDisplay(PulsePauseAd pauseAd);

        void pauseInsertionPointEnded();
        public void illegalOperationOccurred(Error error);
    }

    Pulse pulse;
    EventTracker tracker;
    AdResponse adResponse;
    boolean handled = false;
    Listener listener;
    Ad ad;
    PauseAd pauseAd;


    public PauseInsertionPoint(Pulse pulse, AdResponse adResponse) {
        super();
        this.handled = false;

        this.pulse = pulse;
        tracker = pulse.tracker;
        this.adResponse = adResponse;

        // Requires at least one group containing at least one ad, otherwise construction throws.
        this.ad = (Ad)((AdGroup)adResponse.adGroups.get(0)).ads.get(0);
        handled = false;
    }

    public final void processAd() {
        if (ad != null) {
            // Only STANDARD_SPLASH ads are shown. An INVENTORY ad means no ad: it is tracked and
            // then cleared, while other types are tracked as unsupported. Both cases mark the
            // point as handled.
            if (!ad.type.equals(Ad.Type.STANDARD_SPLASH))  {
                if ( ad.type.equals(Ad.Type.INVENTORY)) {
                    PulseLog.log("Inventory ad found.");
                    tracker.trackError(TrackingError.AD_NO_AD, ad);
                    ad = null;
                } else {
                    PulseLog.log("Unsupported ad type found.");
                    tracker.trackError(TrackingError.AD_TYPE_NOT_SUPPORTED, ad);
                }
                handled = true;
                return;
            }
            pauseAd = new PauseAd(pulse, this, ad);
            // With no static resource, an error is tracked and nothing is shown, and the outer
            // listener gets no end callback.
            if (pauseAd.getStaticResource() == null) {
                tracker.trackError(TrackingError.CREATIVE_NO_SUPPORTED_MEDIA_FILE_FOUND,
                        (NonLinearCreative)ad.pendingTrackables.get(0));
                return;
            }
            pauseAd.listener = this;
            if (pauseAd.listener != null) {
                // Routes through this object's own startAdDisplay, which then forwards to the
                // outer listener.
                pauseAd.listener.startAdDisplay(pauseAd);
            }
        } else if (listener != null) {
            // With no ad left, the opportunity ends at once.
            listener.pauseInsertionPointEnded();
        }
    }

    public final void finishPauseAd() {
        if (pauseAd != null) {
            pauseAd.onDisplayFinished();
        }
    }

    @Override
    public final void startAdDisplay(PulsePauseAd pauseAd) {
        if (listener != null) {
            listener.startAdDisplay(pauseAd);
        }
    }

    @Override
    public final void pauseAdEnded() {
        // Clearing both references means a later processAd call ends immediately instead of
        // showing the ad again.
        pauseAd = null;
        ad = null;
        if (listener != null) {
            listener.pauseInsertionPointEnded();
        }
    }

    @Override
    public final void illegalOperationOccurred(Error error) {
        listener.illegalOperationOccurred(error);
    }


}
