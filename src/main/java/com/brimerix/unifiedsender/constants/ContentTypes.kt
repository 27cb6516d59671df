/*
 * Lists media content types plus an Unknown entry, and toString gives each as its
 * "ContentTypes."-prefixed string.
 */
package com.brimerix.unifiedsender.constants

enum class ContentTypes(val type: String) {
    AudioMp4("ContentTypes.AudioMp4"),
    Dash("ContentTypes.Dash"),
    Hls("ContentTypes.Hls"),
    TextVtt("ContentTypes.TextVtt"),
    VideoMp4("ContentTypes.VideoMp4"),
    Unknown("ContentTypes.Unknown");

    override fun toString(): String = this.type
}
