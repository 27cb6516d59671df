/*
 * Pairs an ad with the kind of event that happened to it.
 */
package se.tv4.nordicplayer.ads

data class AdEvent(val type: AdEventType, val ad: Ad)
