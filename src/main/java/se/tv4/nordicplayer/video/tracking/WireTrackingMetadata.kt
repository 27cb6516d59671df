/*
 * Declares an internal class with no members, fields or behavior.
 */
package se.tv4.nordicplayer.video.tracking

internal class WireTrackingMetadata
