/*
 * Lists the custom-channel message kinds, pairing each constant with the exact string used as the
 * message type on the wire.
 */
package se.tv4.cc3.dto.cc3

/**
 * rawString has to match the wire spelling exactly, case included; GdprConsent hardcodes the same
 * string as GDPR_CONSENT_STRING.
 */
internal enum class CustomChannelResponseType(val rawString: String) {
    AD_BREAK_ENDED("adBreakEnded"),
    AD_BREAK_STARTED("adBreakStarted"),
    AD_ENDED("adEnded"),
    AD_STARTED("adStarted"),
    AD_MARKERS("adMarkers"),
    ASSET_ID("assetId"),
    ASSET_METADATA("assetMetadata"),
    GDPR_CONSENT_STRING("gdprConsentString"),
    GET_CURRENT_MEDIA("getCurrentMedia"),
    LIVE_PROGRESS_DATA("liveProgressData"),
    MEDIA_FINISHED("mediaFinished"),
    NEXT_EPISODE_ASSET_ID("nextEpisodeAssetId"),
    PROGRESS_DATA("progressData"),
    RECEIVER_ERROR("receiverError"),
    RECEIVER_VERSION("receiverVersion"),
    STREAM_TYPE("streamType"),
    TEXT_TRACKS("textTracks"),
    PLAYBACK_CAPABILITIES("playbackCapabilities")
}
