/*
 * Lists custom analytics event kinds with the base names reported for them.
 */
package se.tv4.nordicplayer.analytics.npaw

enum class NpawCustomEventName(val value: String, val useBrackets: Boolean = true) {

    PIP_START("PIPSTART"),
    PIP_STOP("PIPSTOP"),
    ENTER_FOREGROUND("ENTERFG"),
    ENTER_BACKGROUND("ENTERBG"),
    AD_STALLED("ADSTALLED"),
    PENDING_SEEK_AFTER_AD_BREAK("SEEK(returnAfterSkipPrevention)"),
    END_CREDITS_STARTED("END_CREDIT"),
    STREAM_LIMIT_REACHED("CONCURRENT_STREAMS"),
    INVALID_GEO_LOCATION("INVALID_GEO_LOCATION"),
    PROXY_BLOCKED("PROXY_BLOCKED"),
    /**
     * Colon prefixes disable brackets, so extra text is appended directly.
     */
    NON_FATAL_ERROR("WARN:", false),
    AD_ERROR("ADERROR:", false),
}
