package com.velnodex.admanagement;

import com.velnodex.admanagement.util.ConversionUtils;

import java.util.List;
import java.util.Map;

/**
 * Helpers shared by the creative types.
 */
final class CreativeUtils
{
    private CreativeUtils()
    {
    }

    /**
     * @return a report of the given click tracking event for the URLs, or null if there are none.
     */
    static TrackingReport getClickTrackingReport(final List<String> urls, final String eventName)
    {
        if (urls == null || urls.isEmpty())
        {
            return null;
        }
        return new TrackingReport(eventName, urls);
    }

    /**
     * Fetches the resources in the background so that they are at hand when the creative shows.
     */
    static void prefetch(final Map<Resource.ResourceType, Resource> resources, final int timeoutMs)
    {
        for (final Resource resource : resources.values())
        {
            resource.prefetch(timeoutMs);
        }
    }

    /**
     * @return true if the properties hold a positive integer width and height.
     */
    static boolean isValidSize(final List<VASTProperty> properties)
    {
        Integer width = null;
        Integer height = null;
        for (final VASTProperty property : properties)
        {
            if ("width".equals(property.getName()))
            {
                width = ConversionUtils.toInteger(property.getValue());
            }
            else if ("height".equals(property.getName()))
            {
                height = ConversionUtils.toInteger(property.getValue());
            }
        }
        return width != null && width > 0 && height != null && height > 0;
    }
}
