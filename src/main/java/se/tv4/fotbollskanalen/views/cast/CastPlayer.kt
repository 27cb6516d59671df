/*
 * Sends a media item to the current Cast session and passes Cast state changes on to one listener.
 * onResume gets the CastContext through CastHelper and registers this object for state changes,
 * and onPause unregisters it, so the two calls must come in pairs. Until onResume has run,
 * castContext is null, so load returns false and isCasting and isDevicesAvailable report false.
 * load builds a MediaInfo with title, cover image and custom data listing viewed ad blocks, then
 * asks the session's remote media client to autoplay it from the given position.
 */
package se.tv4.fotbollskanalen.views.cast

import android.content.Context

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadOptions
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener

import org.apache.commons.lang.StringUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import se.tv4.fotbollskanalen.cast.CastHelper

import timber.log.Timber

class CastPlayer(context: Context) : CastStateListener {
    private val context: Context
    private var castContext: CastContext? = null
    private var castStateListener: CastStateListener? = null
    fun load(
        contentId: String,
        contentTitle: String?,
        coverImageUrl: String?,
        live: Boolean,
        position: Long
    ): Boolean {
        // An empty contentId ends load with false before any Cast objects are touched.
        if (StringUtils.isEmpty(contentId)) {
            return false
        }

        // Any of the session manager, current session or remote media client can be absent, and
        // any missing one returns false before anything is sent.
        val sessionManager = castContext?.sessionManager ?: return false
        val castSession = sessionManager.currentCastSession ?: return false

        val remoteMediaClient = castSession.remoteMediaClient ?: return false

        val streamType: Int = if (live) MediaInfo.STREAM_TYPE_LIVE else MediaInfo.STREAM_TYPE_BUFFERED

        val mediaMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC)
        if (contentTitle != null)
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, contentTitle)
        // The image is added only for a non-empty URL, so an empty string sends no image.
        if (coverImageUrl != null && StringUtils.isNotEmpty(coverImageUrl)) {
            mediaMetadata.addImage(CastHelper.buildWebImage(coverImageUrl))
        }

        // When resuming from a position, mark the ad block at the start as already viewed
        val viewedAds = mutableListOf<Double>()
        // Position is in milliseconds, as setPlayPosition expects: position 0 sends an empty
        // viewedAdBlocks array, while 30000 sends [0.0].
        if (position > 0) {
            viewedAds += 0.0
        }

        val contentJson = JSONObject()
        val adBreaks = JSONArray(viewedAds)

        // A JSON error is only logged, and the load still goes ahead with whatever contentJson
        // holds.
        try {
            contentJson.put("viewedAdBlocks", adBreaks)
        } catch (e: JSONException) {
            Timber.e(e)
        }

        val mediaInfo: MediaInfo = MediaInfo.Builder(contentId)
            .setStreamType(streamType)
            .setContentType("video/mp4")
            .setMetadata(mediaMetadata)
            .setCustomData(contentJson)
            .build()

        val mediaLoadOptions: MediaLoadOptions = MediaLoadOptions.Builder()
            .setAutoplay(true)
            .setPlayPosition(position)
            .build()

        remoteMediaClient.load(mediaInfo, mediaLoadOptions)
        // True means the request was handed to the remote media client, not that playback has
        // started.
        return true
    }

    /**
     * True whenever the session manager has a current Cast session, whatever media it is or is not
     * playing.
     */
    val isCasting: Boolean
        get() {
            val castContext = castContext
            if (castContext != null) {
                val castSession = castContext.sessionManager?.currentCastSession
                if (castSession != null) {
                    return true
                }
            }
            return false
        }

    val isDevicesAvailable: Boolean
        get() {
            val castContext = castContext ?: return false
            // Every state except NO_DEVICES_AVAILABLE counts as available, including connecting
            // and connected.
            return castContext.castState != CastState.NO_DEVICES_AVAILABLE
        }


    fun onResume() {
        // The context is fetched again on each resume, so a CastContext that was unavailable
        // earlier can still be picked up later.
        castContext = CastHelper.getCastContext(context)
        castContext?.addCastStateListener(this)
    }

    fun onPause() {
        castContext?.removeCastStateListener(this)
    }

    fun setCastStateListener(castStateListener: CastStateListener) {
        this.castStateListener = castStateListener
    }

    /**
     * Forwards to the single listener from setCastStateListener; if none was set, the change is
     * dropped.
     */
    override fun onCastStateChanged(state: Int) {
        castStateListener?.onCastStateChanged(state)
    }

    /**
     * Initializes a new player for Cast.
     */
    init {
        // Keeps only the application context, so the player holds no reference to an Activity
        // passed in.
        this.context = context.applicationContext
    }
}
