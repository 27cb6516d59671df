/*
 * Drives one pause ad through the states WAITING, DISPLAYING and CLOSED as the client reports
 * display, click, close or failure. Each client call checks the current state first. A call out of
 * order does not throw; it is reported to the listener through illegalOperationOccurred. Valid
 * transitions fire tracker events against the ad or its creative, and ending paths notify the
 * listener through pauseAdEnded. Creative and resource lookups use the first entry of
 * ad.pendingTrackables, and companions are built once in the constructor.
 */
package com.velmenix.pulse;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The actual implementation of a pause ad.
 */
final class PauseAd implements PulsePauseAd {

    /**
     * Holds only companions that have a static resource; it is an empty list when none qualify.
     */
    private List<PulseCompanionAd> companions;

    static final class PauseState {

        protected PauseState() {}
        public static final int WAITING = 1;
        public static final int DISPLAYING = 2;
        public static final int CLOSED = 3;
    }

    public interface Listener {
        public void startAdDisplay(PulsePauseAd pauseAd);

        void pauseAdEnded();
        public void illegalOperationOccurred(Error error);
    }

    Pulse pulse;
    EventTracker tracker;
    Ad ad;
    int state;
    Listener listener;
    /**
     * Started in adDisplayed; its elapsed time is reported as the display duration when the ad
     * ends.
     */
    PlaybackTimer timer;
    PauseInsertionPoint insertionPoint;
    /**
     * Captured at construction and used by getPrimaryCreative when the first pending trackable is
     * null.
     */
    MediaCreative fallbackCreative;
    protected PauseAd(Pulse pulse, PauseInsertionPoint insertionPoint, Ad ad) {
        super();

        this.pulse = pulse;
        tracker = pulse.tracker;
        this.insertionPoint = insertionPoint;
        this.ad = ad;
        // Requires a non-empty pendingTrackables whose first element is a MediaCreative, otherwise
        // construction throws.
        this.fallbackCreative = (MediaCreative)ad.pendingTrackables.get(0);
        timer = new PlaybackTimer();
        state = PauseState.WAITING;
        companions = new ArrayList<PulseCompanionAd>();
        // A null list leaves companions empty rather than failing.
        if (ad.pendingErrors != null) {
            for (CompanionElement companionElement : ad.pendingErrors) {
                CompanionAdImpl companion = new CompanionAdImpl(this.pulse, this.ad, companionElement);
                if (companion.getStaticResource() != null) {
                    companions.add(companion);
                }
            }
        }
    }

    protected final void onDisplayFinished() {
        // Both the failure path and this path set ad to null, so a repeated call does nothing and
        // reports no illegal state.
        if (ad != null) {
            if (state != PauseState.DISPLAYING) {
                reportIllegalState("Did not expect ad to finish displaying ");
                return;
            }
            PulseLog.log("Ad finished displaying.");
            // Converts milliseconds to seconds, for example 4500 ms becomes 4.5.
            tracker.trackDisplayDuration(timer.getElapsedMillis() / 1000.f, getPrimaryCreative());
            state = PauseState.CLOSED;
            if (listener != null) {
                listener.pauseAdEnded();
            }
            ad = null;
        }
    }

    private MediaCreative getPrimaryCreative() {
        // Returns the current first pending trackable, falling back to the creative captured at
        // construction.
        if ((MediaCreative)ad.pendingTrackables.get(0) != null) {
            return (MediaCreative)ad.pendingTrackables.get(0);
        } else {
            return fallbackCreative;
        }
    }

    @Override
    public final void adClosed() {
        if (state != PauseState.DISPLAYING) {
            reportIllegalState("Did not expect ad to be closed ");
            return;
        }
        // Unlike the failure and finish paths, closing leaves ad set, so the getters keep working
        // afterwards.
        tracker.trackEvent(TrackingEvent.CLOSE, fallbackCreative);
        tracker.trackDisplayDuration(timer.getElapsedMillis() / 1000.f, getPrimaryCreative());
        state = PauseState.CLOSED;
        if (listener != null) {
            listener.pauseAdEnded();
        }
    }


    @Override
    public final void adDisplayed() {
        if (state != PauseState.WAITING) {
            reportIllegalState("Did not expect ad to start displaying ");
            return;
        }

        // Marks the opportunity as used so the insertion point can tell that the ad was shown.
        if (insertionPoint != null) {
            insertionPoint.handled = true;
        }
        state = PauseState.DISPLAYING;
        tracker.trackEvent(TrackingEvent.IMPRESSION, ad);
        // The first pending trackable must also be a NonLinearCreative here, or the cast throws.
        tracker.trackEvent(TrackingEvent.CREATIVE_VIEW, (NonLinearCreative)ad.pendingTrackables.get(0));
        timer.start();
    }

    @Override
    public final void adClickThroughTriggered() {
        if(state != PauseState.DISPLAYING) {
            reportIllegalState("Did not expect user click through");
            return;
        }
        PulseLog.log("User triggered ad clickthrough.");
        tracker.trackEvent(TrackingEvent.CLICK_THROUGH, getPrimaryCreative());
    }

    @Override
    public final void adFailed(PulseAdError error) {

        // Failure is accepted both before and during display; only CLOSED is rejected.
        if(!((state == PauseState.WAITING) || (state == PauseState.DISPLAYING))) {
            reportIllegalState("Did not expect ad to fail ");
            return;
        }
        PulseLog.log("Ad failed with error: " + error);
        tracker.trackError(PulseLog.toTrackingError(error), getPrimaryCreative());
        state = PauseState.CLOSED;
        if (listener != null) {
            listener.pauseAdEnded();
        }
        ad = null;
    }

    @Override
    public final URL getResourceURL() {
        return getStaticResource() != null ? getStaticResource().getURL() : null;
    }

    @Override
    public final String getResourceType() {
        return getStaticResource() != null ? getStaticResource().getMimeType() : null;
    }

    /**
     * Uses the first resource of the primary creative and returns null when it is not a
     * StaticResource, for example an IFrameResource.
     */
    final StaticResource getStaticResource() {
        MediaCreative creative = getPrimaryCreative();
        Resource resource = (Resource)creative.resources.get(0);
        if (resource instanceof StaticResource) {
            return (StaticResource)resource;
        }
        return null;
    }

    @Override
    public final URL getClickThroughURL() {
        return getStaticResource() != null ? getStaticResource().getClickThrough() : null;
    }

    @Override
    public final List<PulseCompanionAd> getCompanions() {
        return companions;
    }

    /**
     * Appends a phrase for the current state, for example "Did not expect ad to be closed " plus
     * "while waiting for ad to display.". Without a listener the report is dropped.
     */
    private void reportIllegalState(String msg) {
        String message = msg;
        switch (state) {
        case PauseState.WAITING:
            message += "while waiting for ad to display.";
            break;
        case PauseState.DISPLAYING:
            message += "while ad is being displayed.";
            break;
        case PauseState.CLOSED:
            message += "after the ad was closed.";
            break;
        }
        Error error = new Error(message);
        if (listener != null) {
            listener.illegalOperationOccurred(error);
        }
    }

    @Override
    public final String getTitle() {
        return ad.id;
    }

    @Override
    public final String getIdentifier() {
        return ad.creativeId;
    }

    @Override
    public final String getCustomIdentifier() {
        return ad.mediaUrl;
    }

    @Override
    public final String getCampaignIdentifier() {
        return ad.adSystemName;
    }

    @Override
    public final String getCustomCampaignIdentifier() {
        return ad.adSystemVersion;
    }

    @Override
    public final String getGoalIdentifier() {
        return ad.adTitleText;
    }

    @Override
    public final String getCustomGoalIdentifier() {
        return ad.advertiserName;
    }

    @Override
    public final boolean isPartOfAnExclusiveCampaign() {
        return ad.isInline;
    }

    @Override
    public final List<AdCategory> getCategories() {
        return ad.categories;
    }
}
