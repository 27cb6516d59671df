package com.velnodex.admanagement;

/**
 * Events that the player or UI reports for an advert.
 */
public interface AdvertEventHandler
{
    void onViewableEvent(ViewableEvent event);

    void onErrorEvent(int errorCode);

    void onImpressionEvent();
}
