package se.tv4.nordicplayer.state

/**
 * Exception thrown when playback-related error occurs.
 * Includes a [category] to classify the type of error for easier handling and recovery.
 *
 * This allows consumers to categorize errors using the `category` property instead of checking error codes directly.
 */
class PlaybackException(
    message: String?,
    cause: Throwable? = null,
    val category: ErrorCategory,
    val code: String? = null,
    val metadata: Map<String, String> = emptyMap(),
    val isDuringAdBreak: Boolean = false,
    val reportAsNonFatalError: Boolean = false
) : Exception("$code: $message", cause) {

    /**
     * Codes are grouped by letter prefix, and each value ends up in the exception message as
     * "code: message", so renumbering one changes what logs and reports show.
     */
    companion object {
        const val CODE_PLAYER = "P1001"
        const val CODE_PLAYER_NO_URL = "P1002"
        const val CODE_PLAYER_NO_DIRECT_URL = "P1003"
        const val CODE_PLAYBACK_PROXY_BLOCKED = "P1004"
        const val CODE_PLAYER_MISSING_MEDIA_ITEM = "P1005"
        const val CODE_PLAYER_MISSING_DOWNLOAD_MANAGER = "P1006"

        const val CODE_AD_ERROR = "A1001"
        const val CODE_AD_TRACKING_ERROR = "A1002"
        const val CODE_PAUSE_AD_ERROR = "PA1001"

        const val CODE_LAUNCH = "L1001"
        const val CODE_LAUNCH_UNAUTHORIZED = "L1002"
        const val CODE_LAUNCH_IO = "L1003"

        const val CODE_PRISM_NO_URL = "PR1002"
        const val CODE_PRISM_PARSING_ERROR = "PR1006"
        const val CODE_PRISM_PLAYBACK_ERROR = "PR1009"

        const val CODE_VELNODEX_TIMEOUT = "Y1001"
        const val CODE_VELNODEX_NO_URL = "Y1002"
        const val CODE_VELNODEX_NO_PLAYBACK_URL = "Y1003"
        const val CODE_VELNODEX_SESSION_INIT = "Y1004"
        const val CODE_VELNODEX_UNRESOLVED_BREAK = "Y1005"
        const val CODE_VELNODEX_PARSING_ERROR = "Y1006"
        const val CODE_VELNODEX_TRACKING_ERROR = "Y1007"
        const val CODE_VELNODEX_UNKNOWN_ERROR = "Y1008"

        const val CODE_CAST = "C1001"

        /**
         * Key for the asset id entry in [metadata].
         */
        const val METADATA_KEY_ASSET_ID = "assetId"
    }
}
