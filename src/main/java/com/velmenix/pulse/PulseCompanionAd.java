package com.velmenix.pulse;

import java.net.URL;

/**
 * Common base interface for a companion ad.
 */
public interface PulseCompanionAd {

    /**
     * This method should be called once the client has displayed the companion ad. Failure to call
     * this method can cause any companion ad beacons contained in the new ad to never be fired.
     */
    void adDisplayed();

    /**
     * @return The identifier of the companion ad. Useful in client tracking to ensure you track the correct ad.
     */
    String getIdentifier();

    /**
     * Use to obtain any custom data inserted to the companion ad from the ad company.
     *
     * @return Contains data inserted by the ad company.
     */
    String getCustomIdentifier();

    /**
     * Allows the client to obtain the companion ad resource URL.
     *
     * @return The companion ad resource URL.
     */
    URL getResourceURL();

    /**
     * Allows the client to obtain the companion ad zone identifier. Useful when using certain ad
     * markup types.
     *
     * @return The companion ad zone identifier.
     */
    String getZoneIdentifier();

    /**
     * Allows the client to obtain the companion ad resource type.
     *
     * @return The companion ad resource type.
     */
    String getResourceType();

    /**
     * Allows the client to identify which URL should be used as clickthrough when the user clicks
     * on the companion ad.
     *
     * @return The companion ad click through URL.
     */
    URL getClickThroughURL();

    /**
     * Allows the client to obtain the companion ad width.
     *
     * @return The companion ad width.
     */
    int getWidth();

    /**
     * Allows the client to obtain the companion ad height.
     *
     * @return The companion ad height.
     */
    int getHeight();
}
