package se.tv4.nordicplayer.video.ads

/**
 * User metadata for ad targeting within the Pulse SDK.
 * At the moment this just supports passing through segments
 * @param userSegments The segments the user is a part of
 */
data class PulseAdsUserMetadata(
    val userSegments: List<String> = emptyList()
) {
    /**
     * Null rather than an empty string when there are no segments; ["a", "b"] gives "a,b".
     */
    val userSegmentsString: String?
        get() = if (userSegments.isEmpty()) {
            null
        } else {
            userSegments.joinToString(",")
        }
}
