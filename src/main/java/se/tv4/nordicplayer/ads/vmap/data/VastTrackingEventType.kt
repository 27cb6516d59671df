/*
 * Names the tracking events a VAST ad can report, each matched to a URL through VastTrackingEvent.
 */
package se.tv4.nordicplayer.ads.vmap.data

enum class VastTrackingEventType {
    BREAK_START,
    COMPLETE,
    FIRST_QUARTILE,
    MIDPOINT,
    THIRD_QUARTILE,
    IMPRESSION,
    CLICK,
    ERROR,
    MUTE,
    UNMUTE,
    PAUSE,
    RESUME,
    PLAYER_EXPAND,
    PLAYER_COLLAPSE,
    ACCEPT_INVITATION,
    CLOSE,
    REWIND,
}
