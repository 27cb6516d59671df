package com.velmenix.pulse;

import java.util.List;

/**
 * Holds the ads of an ad response together with their tracking map.
 */
final class AdDataHolder implements NonLinearCreative
{

    //<editor-fold desc="Fields">
    /**
     * the associated ad response
     */
    AdResponse adRecord;

    /**
     * the ads
     */
    List<Ad> ads;
    //</editor-fold>

    //<editor-fold desc="Protected Fields">

    /**
     * the tracking map
     */
    final TrackingMap pod = new TrackingMap();
    //</editor-fold>

    @Override
    public final TrackingMap getTracking()
    {
        return pod;
    }
}
