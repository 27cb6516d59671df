/*
 * Groups the non-linear creatives of an ad with a tracking-event map keyed by event name that all
 * of them share. After construction, postParse hands that map to each creative, and
 * getTrackingReport then answers event lookups only while at least one creative is visible. Other
 * methods filter creatives by resource type, test membership, render a text dump and prefetch
 * resources off the calling thread.
 */
package com.velnodex.admanagement;

import com.velnodex.admanagement.util.CustomStringBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class NonLinearAds {

    private final List<NonLinearCreative> mNonLinearCreatives;
    private final Map<String, TrackingReport> mTrackingMap;

    NonLinearAds() {
        mTrackingMap = Collections.emptyMap();
        mNonLinearCreatives = Collections.emptyList();
    }

    NonLinearAds(Map<String, TrackingReport> trackingMap, List<NonLinearCreative> creatives) {

        // The map is stored as given, not copied, so postParse shares this same instance with
        // every creative.
        mTrackingMap = trackingMap == null ? Collections.emptyMap() : trackingMap;
        mNonLinearCreatives = creatives == null ? Collections.emptyList() : Collections.unmodifiableList(creatives);
    }

    @Override
    public String toString() {
        if (mNonLinearCreatives.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder("\n--- NonLinear Ads:");

        // Tracking entries print before the creatives, each on its own indented line.
        if (mTrackingMap.size() > 0) {
            builder.append("\n  ** Tracking events - ");
            for (final Map.Entry<String, TrackingReport> entry : mTrackingMap.entrySet()) {
                builder.append(CustomStringBuilder.toIndentedString("\n " + entry.toString()));
            }
        }

        for (NonLinearCreative creative : mNonLinearCreatives) {
            builder.append(CustomStringBuilder.toIndentedString(creative));
        }

        return builder.toString();
    }

    void postParse() {

        // Each creative is given the same map instance held by this object.
        for(NonLinearCreative creative : mNonLinearCreatives){
            creative.setTrackingReports(mTrackingMap);
        }
    }

    Map<String, TrackingReport> getTrackingMap() {
        return mTrackingMap;
    }

    TrackingReport getTrackingReport(String event) {
        // Example: with two creatives of which none is visible, every event yields null even if
        // the map holds it; with no creatives at all the check also yields null.
        return allNonLinearsAreInactive() ? null : mTrackingMap.get(event);
    }

    ArrayList<NonLinearCreative> getNonLinearCreatives(Resource.ResourceType resourceType) {

        ArrayList<NonLinearCreative> swfCreatives = new ArrayList<>();

        for (NonLinearCreative nonlinear : mNonLinearCreatives) {
            if (nonlinear.getResource(resourceType) != null)
                swfCreatives.add(nonlinear);
        }

        return swfCreatives;
    }

    List<NonLinearCreative> getNonLinearCreatives() {
        return Collections.unmodifiableList(mNonLinearCreatives);
    }

    boolean containsCreative(Creative creative) {
        return mNonLinearCreatives.contains(creative);
    }

    /**
     * Returns immediately; prefetching runs as a zero-delay task on a one-off executor that
     * shutdown lets finish.
     */
    void prefetchResources(int timeout) {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(() -> {
            for (NonLinearCreative creative : mNonLinearCreatives) {
                creative.prefetchResources(timeout);
            }
        }, 0, TimeUnit.MILLISECONDS);
        scheduler.shutdown();
    }

    private boolean allNonLinearsAreInactive() {

        for (NonLinearCreative creative : mNonLinearCreatives) {
            if(creative.isVisible()){
                return false;
            }
        }
        return true;
    }
}
