/*
 * Maps every session event to its session:-prefixed string; the event classes in this package pass
 * their value's string to Event's constructor.
 */
package com.brimerix.unifiedsender.event.session

enum class SessionEvents(val event: String) {
    AdvertisementEnded("session:advertisementended"),
    AdvertisementStarted("session:advertisementstarted"),
    AdvertisementBreakEnded("session:advertisementbreakended"),
    AdvertisementBreakStarted("session:advertisementbreakstarted"),
    AdvertisementBreaksUpdated("session:advertisementbreaksupdated"),
    AudioTrackChanged("session:audiotrackchanged"),
    ContentChanged("session:contentchanged"),
    ContentStopped("session:contentstopped"),
    ContentUpdated("session:contentupdated"),
    Destroyed("session:destroyed"),
    Error("session:error"),
    NextCountdownStarted("session:nextcountdownstarted"),
    PlaybackStateChanged("session:playbackstatechanged"),
    ReceiverStateChanged("session:receiverstatechanged"),
    SeekableRangeUpdated("session:seekablerangeupdated"),
    StreamRestrictionsUpdated("session:streamrestrictionsupdated"),
    TextTrackChanged("session:texttrackchanged"),
    TimeUpdate("session:timeupdate"),
    VolumeChanged("session:volumechanged");

    /**
     * Returning the string rather than the constant name lets callers use toString() as the event
     * type, e.g. TimeUpdate gives "session:timeupdate".
     */
    override fun toString(): String {
        return event
    }
}
