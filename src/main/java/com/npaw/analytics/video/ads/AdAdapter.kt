/*
 * Each fire* forwards an event and its param map to videoAdapter?.onEvent, so events fired while
 * detached (videoAdapter null) are dropped. The getters default to null or UNKNOWN for a concrete
 * ad adapter to override. Each enum's value is the string that is sent.
 */
package com.npaw.analytics.video.ads

import com.npaw.analytics.video.VideoAdapter
import com.npaw.analytics.video.base.BaseAdapter

/**
 * Adapter of an ad player: breaks, ads, quartiles, clicks, skips and the ad manifest, on top of the shared
 * events (which it reports as ad events).
 */
open class AdAdapter<T>(player: T) : BaseAdapter<T>(player) {

    /**
     * An ad whose adapter does not override getPosition reports UNKNOWN.
     */
    enum class AdPosition(val value: String) {
        PRE("pre"),
        MID("mid"),
        POST("post"),
        UNKNOWN("unknown")
    }

    enum class InsertionType(val value: String) {
        CLIENT_SIDE("csai"),
        SERVER_SIDE("ssai")
    }

    enum class ManifestError(val value: String) {
        NO_RESPONSE("NO_RESPONSE"),
        EMPTY_RESPONSE("EMPTY"),
        WRONG_RESPONSE("WRONG")
    }

    open fun getAdCreativeId(): String? = null

    open fun getPosition(): AdPosition = AdPosition.UNKNOWN

    open fun getAdProvider(): String? = null

    open fun getInsertionType(): InsertionType? = null

    /** The planned break times, in seconds. */
    open fun getBreaksTime(): List<Double>? = null

    open fun getGivenAds(): Int? = null

    open fun getGivenBreaks(): Int? = null

    open fun fireAdInit() {
        videoAdapter?.onEvent(this, VideoAdapter.Event.AD_INIT, mutableMapOf())
    }

    open fun fireAdBreakStart(params: MutableMap<String, String> = mutableMapOf()) {
        videoAdapter?.onEvent(this, VideoAdapter.Event.AD_BREAK_START, params)
    }

    open fun fireAdBreakStop(params: MutableMap<String, String> = mutableMapOf()) {
        videoAdapter?.onEvent(this, VideoAdapter.Event.AD_BREAK_STOP, params)
    }

    /** [quartile] is 1, 2 or 3. */
    open fun fireQuartile(quartile: Int) {
        videoAdapter?.onEvent(this, VideoAdapter.Event.AD_QUARTILE, mutableMapOf("quartile" to quartile.toString()))
    }

    open fun fireClick(url: String? = null) {
        // adUrl is added only when a url is given; otherwise the click goes out with empty params.
        videoAdapter?.onEvent(this, VideoAdapter.Event.AD_CLICK, url?.let { mutableMapOf("adUrl" to it) } ?: mutableMapOf())
    }

    open fun fireSkip() {
        // A skip is sent as a stop with skipped = "true", so an override of fireStop also sees
        // skips.
        fireStop(mutableMapOf("skipped" to "true"))
    }

    /** The ad manifest arrived ([error] is null) or failed. */
    open fun fireManifest(error: ManifestError? = null, message: String? = null) {
        // On success no params are set. errorType and errorMessage are added independently, so a
        // message can go out without an error type.
        val params = mutableMapOf<String, String>()
        error?.let { params["errorType"] = it.value }
        message?.let { params["errorMessage"] = it }
        videoAdapter?.onEvent(this, VideoAdapter.Event.AD_MANIFEST, params)
    }
}
