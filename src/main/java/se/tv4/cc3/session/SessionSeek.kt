/*
 * Seek target: either a content position in milliseconds, or the live edge.
 */
package se.tv4.cc3.session

sealed class SessionSeek {
    data class Position(
        val contentPositionMs: Long,
    ) : SessionSeek()

    data object Live : SessionSeek()
}
