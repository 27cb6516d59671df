/*
 * Exposes one companion element of an ad through the public companion-ad interface. The size and
 * identifier getters read the element's fields directly. The click-through URL, resource URL and
 * MIME type come from the element's first static resource. adDisplayed reports a displayed event
 * through the tracker taken from the pulse at construction.
 */
package com.velmenix.pulse;

import java.net.URL;
import java.util.Collections;

/**
 * {@link PulseCompanionAd} implementation.
 */
final class CompanionAdImpl implements PulseCompanionAd
{

    //<editor-fold desc="Fields">
    EventTracker dispatcher;
    /**
     * Ad container
     */
    Ad ad;
    /**
     * The companion element
     */
    CompanionElement companion;
    //</editor-fold>

    //<editor-fold desc="Init">

    /**
     * @param pulse     the parent pulse
     * @param anAd      the parent ad
     * @param companion the companion backer field
     */
    CompanionAdImpl(Pulse pulse, Ad anAd, CompanionElement companion)
    {
        ad = anAd;
        // Only the reference held now is kept, so if pulse.tracker is later replaced, this ad
        // keeps using the old tracker.
        dispatcher = pulse.tracker;
        this.companion = companion;
    }
    //</editor-fold>

    //<editor-fold desc="Getters">

    @Override
    public final String getCustomIdentifier()
    {
        return companion.customId;
    }

    @Override
    public final int getWidth()
    {
        return companion.width;
    }

    @Override
    public final int getHeight()
    {
        return companion.height;
    }

    @Override
    public final String getZoneIdentifier()
    {
        // Returns null when no companion element was given.
        return companion != null ? companion.zoneId : null;
    }

    @Override
    public final String getIdentifier()
    {
        return companion.id;
    }

    @Override
    public final URL getClickThroughURL()
    {
        // Gives null when the companion has no static resource, for example when every resource is
        // of another kind.
        return getStaticResource() != null ? getStaticResource().getClickThrough() : null;
    }

    @Override
    public final URL getResourceURL()
    {
        return getStaticResource() != null ? getStaticResource().getURL() : null;
    }

    @Override
    public final String getResourceType()
    {
        return getStaticResource() != null ? getStaticResource().getMimeType() : null;
    }

    /**
     * Returns the first static resource of the companion, if any.
     */
    final StaticResource getStaticResource()
    {
        // Scans in list order, so with resources [other, static A, static B] the result is A. A
        // missing companion, a null list or a list with no static resource gives null.
        if (companion != null && companion.resources != null) {
            for (Resource resource : companion.resources != null ? Collections.unmodifiableList(companion.resources) : null) {
                if (resource instanceof StaticResource) {
                    return (StaticResource) resource;
                }
            }
        }
        return null;
    }
    //</editor-fold>

    //<editor-fold desc="Events">

    @SuppressWarnings("SuspiciousMethodCalls")
    @Override
    public final void adDisplayed()
    {
        // The event is tracked against the companion element, not the parent ad.
        dispatcher.trackCompanion(TrackingEvent.COMPANION_DISPLAYED, companion);
    }
    //</editor-fold>
}
