package se.tv4.cc3.dto.cc3

/**
 * Only -1 becomes null; other negative ids pass through unchanged.
 */
data class ChangeTextTrack(val value: Long?) : SendableCastMessage {
    val type: String = "changeTextTrack"

    // A track id of -1 is sent as null (no text track)
    constructor(trackId: Long) : this(if (trackId == -1L) null else trackId)
}
