package com.npaw.analytics.video.player

import android.content.Context
import com.npaw.analytics.video.VideoAdapter
import com.npaw.analytics.video.base.BaseAdapter

/**
 * Adapter of the content player: on top of the shared events it fires seeks and fatal errors (an error that
 * ends the view).
 */
open class PlayerAdapter<T>(player: T, val context: Context? = null) : BaseAdapter<T>(player) {

    open fun getIsLive(): Boolean? = null

    open fun getBitrate(): Long? = null

    open fun fireSeekBegin() {
        videoAdapter?.onEvent(this, VideoAdapter.Event.SEEK_BEGIN, mutableMapOf())
    }

    open fun fireSeekEnd(params: MutableMap<String, String> = mutableMapOf()) {
        videoAdapter?.onEvent(this, VideoAdapter.Event.SEEK_END, params)
    }

    open fun fireFatalError(
        code: String? = null,
        msg: String? = null,
        errorMetadata: String? = null,
        exception: Exception? = null
    ) {
        videoAdapter?.onEvent(this, VideoAdapter.Event.ERROR, errorParams(code, msg, errorMetadata))
        fireStop()
    }

    /**
     * Sends a custom video event with its [dimensions], [values] and [topLevelDimensions] (params of the request
     * itself); [hasEndDatetime] marks an event that has an end.
     */
    open fun fireEvent(
        eventName: String?,
        dimensions: Map<String, String>? = null,
        values: Map<String, Double>? = null,
        topLevelDimensions: Map<String, String>? = null,
        hasEndDatetime: Boolean = false
    ) {
        val top = topLevelDimensions.orEmpty().toMutableMap()
        if (hasEndDatetime) top["hasEndDatetime"] = "true"
        videoAdapter?.fireEvent(eventName, dimensions, top, values)
    }

    /** Stops listening to the player; the base adapter listens to nothing. */
    open fun unregisterListeners() {}
}
