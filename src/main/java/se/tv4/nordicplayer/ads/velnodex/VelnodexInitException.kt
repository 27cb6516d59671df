package se.tv4.nordicplayer.ads.velnodex

import com.velnodex.admanagement.Session

/**
 * Exception thrown when VelnoDex initialization fails.
 * @property resultCode The numeric error code from VelnoDex.
 * @property sessionResult The session state when the error occurred, if available.
 * @property formattedCode Human-readable error name derived from [resultCode].
 */
public class VelnodexInitException(

    public val resultCode: Int,
    public val sessionResult: Session.SessionState?,
    public val formattedCode: String = formatVelnodexErrorCode(resultCode)
) : Exception(
    "Velnodex init failed: $sessionResult, error: $formattedCode",
)

/**
 * Converts a numeric [VelnoDex error code][errorCode] to a readable error name.
 */
public fun formatVelnodexErrorCode(errorCode: Int): String {
    /**
     * Codes not listed, including positive ones, fall back to their decimal text; for example, -5
     * becomes "-5".
     */
    return when (errorCode) {
        -1 -> "ConnectionError"
        -2 -> "ConnectionTimeout"
        -3 -> "MalformedUrl"
        -11 -> "NoDvrLive"
        -12 -> "ProxyError"
        -20 -> "UnknownFormat"
        -21 -> "FallbackUrl"
        -22 -> "PartialVmap"
        else -> errorCode.toString()
    }
}
