/*
 * Exception whose message carries a formatted Velnodex in-stream error name.
 */
package se.tv4.nordicplayer.ads.velnodex

public class VelnodexSessionException(
    public val formattedCode: String,
) : Exception(
    "Velnodex instream error: $formattedCode",
)
