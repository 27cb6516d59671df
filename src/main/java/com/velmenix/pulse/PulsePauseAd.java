package com.velmenix.pulse;

import java.net.URL;
import java.util.List;

/**
 * Represents a Pulse static ad resource.
 */
public interface PulsePauseAd extends PulseAd {

    /**
     * Returns the companion ads of this pause ad.
     *
     * @return any companion ads that are part of this pause ad.
     */
    List<PulseCompanionAd> getCompanions();

    /**
     * When the pause ad is being displayed call this method to notify the Pulse SDK.
     */
    void adDisplayed();

    /**
     * Call this method when the user clicks on the ad. If the ad is not being displayed, an
     * illegal operation is reported.
     */
    void adClickThroughTriggered();


    /**
     * Call this method if there is an error with the ad that prevents it from being displayed.
     * A good practice is to remove the pause ad from the screen.
     */
    void adFailed(PulseAdError error);


    /**
     * When the user closes the ad this method should be called in order to notify Pulse to
     * complete the ad completion event processing.
     */
    void adClosed();

    /**
     * Returns the identifier for the ad.
     *
     * @return The id of the ad. This should be used to identify pause ads.
     */
    String getIdentifier();

    /**
     * Use to obtain any custom data inserted to the static ad from the ad company.
     *
     * @return Contains data inserted by the ad company.
     */
    String getCustomIdentifier();

    /**
     * Allows the client to obtain the static ad resource URL.
     *
     * @return the static ad resource URL.
     */
    URL getResourceURL();

    /**
     * Allows the client to obtain the static ad resource type.
     *
     * @return The static ad resource type.
     */
    String getResourceType();

    /**
     * Allows the client to identify which URL should be used as clickthrough when the user clicks
     * on the static ad.
     *
     * @return The static ad click through URL.
     */
    URL getClickThroughURL();

    /**
     * Returns the title of the ad.
     *
     * @return Title of the ad.
     */
    String getTitle();

    /**
     * Returns a campaign identifier.
     *
     * @return may return a null (if not set by the ad company).
     */
    String getCampaignIdentifier();

    /**
     * A generic field allowing ad companies to add metadata.
     *
     * @return string value of this field if set by the ad company, otherwise null.
     */
    String getCustomCampaignIdentifier();

    /**
     * Returns an identifier associated with a marketing goal the inserted ad should satisfy. Goal
     * identifiers generally indicate intended end products of the marketing campaign.
     *
     * @return Goal identifier or null if not set by the ad company.
     */
    String getGoalIdentifier();

    /**
     * A generic field allowing ad-companies to add metadata.
     *
     * @return string value of this field if set by the ad-company, otherwise null.
     */
    String getCustomGoalIdentifier();

    /**
     * Return an inventory trait indicating if the earned media is part of an exclusive marketing
     * campaign.
     *
     * @return exclusivity indicator of the media
     */
    boolean isPartOfAnExclusiveCampaign();

    /**
     * Returns any IAB categories associated with the static ad, if the ad provider set the category
     * array in the ad markup.
     *
     * @return any IAB categories associated with the static ad.
     */
    List<AdCategory> getCategories();

}
