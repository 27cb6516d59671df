package com.velmenix.pulse;

/**
 * Represents an ad break.
 */
public interface PulseAdBreak {
    /**
     * Returns ad break type.
     * @return the type of the ad break
     */
    RequestSettings.AdBreakType getAdBreakType();

    /**
     * Returns the number of expected ads remaining to be played during the ad break.
     * @return Expected number of ads
     */
    int getPlayableAdsRemaining();

    /**
     * Returns the total number of expected ads to be played.
     * @return Total number of ads in a break
     */
    int getPlayableAdsTotal();

    /**
     * Skips any remaining ads in the current ad break.
     */
    void stopAdBreak();
}
