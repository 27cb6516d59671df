/*
 * Marks an ad break's content-time start and its nullable duration.
 */
package se.tv4.nordicplayer.ads

import se.tv4.nordicplayer.video.ContentTime

data class AdBreakMarker(val startTime: ContentTime, val duration: ContentTime?)
