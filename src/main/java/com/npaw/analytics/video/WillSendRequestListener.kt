package com.npaw.analytics.video

/** Called before each request of a video view; may change its params. */
fun interface WillSendRequestListener {
    fun willSendRequest(service: String, adapter: VideoAdapter, params: MutableMap<String, String>)
}
