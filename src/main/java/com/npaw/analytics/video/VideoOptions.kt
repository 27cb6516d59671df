package com.npaw.analytics.video

/**
 * What is known about the content of one video view; sent with its start event.
 */
class VideoOptions {
    var contentTitle: String? = null
    var contentResource: String? = null
    var contentId: String? = null
    var contentType: String? = null
    var contentPlaybackType: String? = null
    var contentStreamingProtocol: String? = null
    var contentTransactionCode: String? = null
    var contentDuration: Double? = null
    var isLive: Boolean? = null
    var contentMetadata: Map<String, String>? = null
    var contentCustomDimension1: String? = null
    var contentCustomDimension2: String? = null
    var contentCustomDimension3: String? = null
    var contentCustomDimension4: String? = null
    var contentCustomDimension5: String? = null
}
