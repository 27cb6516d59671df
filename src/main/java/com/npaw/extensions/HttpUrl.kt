/*
 * Classifies a URL as a manifest or a video by testing whether its last path segment ends with a
 * listed extension; the match is case-sensitive, so ".MP4" is not a video.
 */
package com.npaw.extensions

import okhttp3.HttpUrl

fun HttpUrl.isManifest(): Boolean {
    val manifestExtensions = listOf(".m3u8", ".mpd")

    return manifestExtensions.any { pathSegments.last().endsWith(it) }
}

fun HttpUrl.isVideo(): Boolean {
    val videoExtensions = listOf(".mp4", ".m4s", ".ts", ".cmf", ".dash", ".m4f")

    return videoExtensions.any { pathSegments.last().endsWith(it) }
}
