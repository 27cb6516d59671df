/*
 * Holds three nullable text fields; a data class, so equality compares all three values.
 */
package se.tv4.nordicplayer.video

data class StreamingLocation(
    val deviceName: String?,
    val videoTitle: String?,
    val locationName: String?
)
