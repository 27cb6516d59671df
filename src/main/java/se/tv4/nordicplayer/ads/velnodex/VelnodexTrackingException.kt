package se.tv4.nordicplayer.ads.velnodex

/**
 * Exception thrown when VelnoDex tracking fails.
 * @property resultCode The numeric error code from VelnoDex.
 * @property formattedCode Human-readable error name derived from [resultCode].
 */
public class VelnodexTrackingException(
    public val resultCode: Int,
    public val formattedCode: String = formatVelnodexErrorCode(resultCode)
) : Exception(
    "Velnodex tracking error: $formattedCode",
)
