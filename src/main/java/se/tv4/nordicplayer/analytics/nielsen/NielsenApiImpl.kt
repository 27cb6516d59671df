/*
 * Implements NielsenApi by logging each call and forwarding it to a single AppSdk held in the
 * companion object. The first instance creates the SDK from the application context, app info and
 * notifier. Later instances reuse that SDK, so their appInfo and notifier have no effect. Each
 * call is skipped while the SDK is null.
 */
package se.tv4.nordicplayer.analytics.nielsen

import android.content.Context

import com.nielsen.app.sdk.AppSdk
import com.nielsen.app.sdk.IAppNotifier

import org.json.JSONObject

import timber.log.Timber

class NielsenApiImpl(
    context: Context,
    appInfo: JSONObject,
    notifier: IAppNotifier?
) : NielsenApi {

    init {
        if (appSdk == null) {
            appSdk = AppSdk(context.applicationContext, appInfo, notifier)
        }
        Timber.d("Init NielsenApiImpl: $context, $appInfo, $notifier")
    }

    override fun play(channelInfo: JSONObject) {
        Timber.d("play: $channelInfo")
        appSdk?.play(channelInfo)
    }

    override fun loadMetadata(jsonMetadata: JSONObject) {
        Timber.d("loadMetadata: $jsonMetadata")
        appSdk?.loadMetadata(jsonMetadata)
    }

    override fun setPlayheadPosition(position: Long) {
        Timber.d("setPlayheadPosition: $position")
        appSdk?.setPlayheadPosition(position)
    }

    override fun stop() {
        Timber.d("stop")
        appSdk?.stop()
    }

    override fun end() {
        Timber.d("end")
        appSdk?.end()
    }

    companion object {
        // Shared by all instances; the SDK is created only once.
        private var appSdk: AppSdk? = null
    }
}
