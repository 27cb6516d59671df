/*
 * Holds the companion creatives of an ad together with the raw required value, and offers lookups
 * that filter them by resource type, a membership check and a background prefetch. Both
 * constructors turn a missing list into an empty one, so every method can iterate without null
 * checks.
 */
package com.velnodex.admanagement;

import com.velnodex.admanagement.util.CustomStringBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class CompanionAds {

    private final List<CompanionCreative> mCompanions;
    private final String mRequired;

    CompanionAds() {
        mRequired = null;
        mCompanions = Collections.emptyList();
    }

    CompanionAds(String required, List<CompanionCreative> creatives) {
        mRequired = required;

        // A null list becomes an empty list so the loops below never see null; a given list is
        // wrapped as a read-only view rather than copied.
        mCompanions = creatives == null ? Collections.emptyList() : Collections.unmodifiableList(creatives);
    }

    @Override
    public String toString() {
        // With no companions the object prints nothing, even if a required value was set.
        if (mCompanions.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder("\n--- Companion Ads required:");
        builder.append(mRequired);

        for (CompanionCreative creative : mCompanions) {
            builder.append(CustomStringBuilder.toIndentedString(creative));
        }
        return builder.toString();
    }

    String getRequired() {
        return mRequired;
    }

    List<CompanionCreative> getCompanions(Resource.ResourceType resourceType) {
        ArrayList<CompanionCreative> arrayList = new ArrayList<>();

        for (CompanionCreative creative : mCompanions) {

            // UNKNOWN also matches creatives that carry no resources at all
            if ((creative.getResource(resourceType) != null) ||
                    ((resourceType == Resource.ResourceType.UNKNOWN) && creative.getResources().isEmpty())) {
                arrayList.add(creative);
            }
        }

        return arrayList;
    }

    List<CompanionCreative> getCompanions() {
        return Collections.unmodifiableList(mCompanions);
    }

    boolean containsCreative(Creative creative) {
        return mCompanions.contains(creative);
    }

    /**
     * Returns at once: the loop runs on a new single-thread executor with zero delay, and shutdown
     * still lets that queued task finish before the thread ends.
     */
    void prefetchResources(int timeout) {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(() -> {
            for (CompanionCreative creative : mCompanions) {
                creative.prefetchResources(timeout);
            }
        }, 0, TimeUnit.MILLISECONDS);
        scheduler.shutdown();
    }
}
