/*
 * Playback states, with a mapper from integer codes.
 */
package se.tv4.cc3.dto.cc3

enum class PlaybackState {
    BUFFERING,
    IDLE,
    LOADING,
    PAUSED,
    PLAYING,
    UNKNOWN;

    companion object {
        /**
         * Codes 1 to 5 map to states; any other code, such as 0 or 6, gives UNKNOWN.
         */
        fun fromInt(value: Int) = when (value) {
            1 -> IDLE
            2 -> PLAYING
            3 -> PAUSED
            4 -> BUFFERING
            5 -> LOADING
            else -> UNKNOWN
        }
    }
}
