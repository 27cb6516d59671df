package com.npaw.balancer.utils.extensions

import com.npaw.extensions.isManifest
import com.npaw.extensions.isVideo
import com.squareup.moshi.Moshi
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/** The SDK's [Moshi]. */
val MOSHI: Moshi get() = com.npaw.extensions.MOSHI

/** A client for the balancer API that sends [userAgent] and, when a [jwtToken] is set, `<jwtAuthType> <jwtToken>`. */
fun createBalancerApiOkHttpClient(
    okHttpClient: OkHttpClient,
    jwtAuthType: String,
    jwtToken: String?,
    userAgent: String
): OkHttpClient = okHttpClient.newBuilder()
    .addInterceptor(Interceptor { chain ->
        val request = chain.request().newBuilder().header("User-Agent", userAgent)
        jwtToken?.let { request.header("Authorization", "$jwtAuthType $it") }
        chain.proceed(request.build())
    })
    .build()

private val HttpUrl.lastSegment: String get() = pathSegments.lastOrNull().orEmpty()

val HttpUrl.isManifest: Boolean get() = isManifest()

val HttpUrl.isVideo: Boolean get() = isVideo()

val HttpUrl.isAudio: Boolean
    get() = listOf(".aac", ".m4a", ".mp3", ".ac3", ".ec3").any { lastSegment.endsWith(it) }

val HttpUrl.isSubtitles: Boolean
    get() = listOf(".vtt", ".webvtt", ".srt", ".ttml", ".dfxp").any { lastSegment.endsWith(it) }

/** A manifest whose name is followed by special delimiters, like `index.m3u8;jsessionid=1` or `index.mpd,token`. */
val HttpUrl.isManifestSpecialDelimiters: Boolean
    get() = Regex("""\.(m3u8|mpd)[;,$!]""").containsMatchIn(lastSegment)
