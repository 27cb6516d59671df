package com.npaw.analytics.video.base

import com.npaw.analytics.video.VideoAdapter

/**
 * What player and ad adapters share: the tracked [player], the [VideoAdapter] they report to, the getters the
 * requests read and the events both fire. Each fire* hands the event to the video adapter, which keeps the view
 * state and sends the request.
 */
abstract class BaseAdapter<T>(val player: T) {
    @Volatile
    var videoAdapter: VideoAdapter? = null
        internal set

    /** Set for the empty adapters a video adapter gets when none was given. */
    var ignoreInDiagnostics: Boolean = false

    open fun getPlayerName(): String? = null

    open fun getPlayerVersion(): String? = null

    /** Position in seconds. */
    open fun getPlayhead(): Double? = null

    /** Duration in seconds. */
    open fun getDuration(): Double? = null

    open fun getTitle(): String? = null

    open fun getResource(): String? = null

    open fun fireStart(params: MutableMap<String, String> = mutableMapOf()) {
        videoAdapter?.onEvent(this, VideoAdapter.Event.START, params)
    }

    open fun fireJoin(params: MutableMap<String, String> = mutableMapOf()) {
        videoAdapter?.onEvent(this, VideoAdapter.Event.JOIN, params)
    }

    open fun firePause(params: MutableMap<String, String> = mutableMapOf()) {
        videoAdapter?.onEvent(this, VideoAdapter.Event.PAUSE, params)
    }

    open fun fireResume(params: MutableMap<String, String> = mutableMapOf()) {
        videoAdapter?.onEvent(this, VideoAdapter.Event.RESUME, params)
    }

    open fun fireBufferBegin() {
        videoAdapter?.onEvent(this, VideoAdapter.Event.BUFFER_BEGIN, mutableMapOf())
    }

    open fun fireBufferEnd(params: MutableMap<String, String> = mutableMapOf()) {
        videoAdapter?.onEvent(this, VideoAdapter.Event.BUFFER_END, params)
    }

    open fun fireStop(params: MutableMap<String, String> = mutableMapOf()) {
        videoAdapter?.onEvent(this, VideoAdapter.Event.STOP, params)
    }

    open fun fireError(
        code: String? = null,
        msg: String? = null,
        errorMetadata: String? = null,
        exception: Exception? = null
    ) {
        videoAdapter?.onEvent(this, VideoAdapter.Event.ERROR, errorParams(code, msg, errorMetadata))
    }

    protected fun errorParams(code: String?, msg: String?, errorMetadata: String?): MutableMap<String, String> =
        mutableMapOf<String, String>().apply {
            code?.let { put("errorCode", it) }
            msg?.let { put("errorMsg", it) }
            errorMetadata?.let { put("errorMetadata", it) }
        }

    /** Detaches this adapter from its video adapter. */
    open fun dispose() {
        videoAdapter = null
    }
}
