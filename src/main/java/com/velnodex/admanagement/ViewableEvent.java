package com.velnodex.admanagement;

/**
 * The viewability of an advert, as reported to {@link AdvertEventHandler#onViewableEvent}.
 */
public enum ViewableEvent
{
    VIEWABLE,
    NOT_VIEWABLE,
    VIEW_UNDETERMINED
}
