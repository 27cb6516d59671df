/*
 * Holds a creative's click-through URL together with its click tracking and custom click URL
 * lists. Both lists are copied when the object is built.
 */
package com.velnodex.admanagement;

import java.util.ArrayList;
import java.util.List;

/**
 * The VideoClicks of a creative: the click-through URL, the click tracking URLs fired on a
 * click-through and the custom click URLs.
 */
public class VideoClicks
{
    private final String mClickThroughUrl;
    private final List<String> mClickTrackingUrls;
    private final List<String> mCustomClicks;

    VideoClicks()
    {
        // The no-argument form gives a null click-through URL and two empty lists.
        this(null, null, null);
    }

    VideoClicks(final String clickThroughUrl, final List<String> clickTrackingUrls, final List<String> customClicks)
    {
        mClickThroughUrl = clickThroughUrl;
        // A null list becomes an empty one, and a given list is copied, so later changes to the
        // caller's list do not appear here. The getters still return these mutable copies.
        mClickTrackingUrls = clickTrackingUrls == null ? new ArrayList<>() : new ArrayList<>(clickTrackingUrls);
        mCustomClicks = customClicks == null ? new ArrayList<>() : new ArrayList<>(customClicks);
    }

    public String getClickThroughUrl()
    {
        return mClickThroughUrl;
    }

    public List<String> getClickTrackingUrls()
    {
        return mClickTrackingUrls;
    }

    public List<String> getCustomClicks()
    {
        return mCustomClicks;
    }

    @Override
    public String toString()
    {
        return "\nVideoClicks: clickThrough: " + mClickThroughUrl + ", clickTracking: " + mClickTrackingUrls
                + ", customClick: " + mCustomClicks;
    }
}
