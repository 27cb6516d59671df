/*
 * Told by NpawPlugin after a video adapter is registered and before it is removed.
 */
package com.npaw.analytics.video

interface VideoAdapterLifecycleListener {
    fun onVideoAdapterCreated(videoAdapter: VideoAdapter)

    fun onVideoAdapterPreDestroyed(videoAdapter: VideoAdapter)
}
