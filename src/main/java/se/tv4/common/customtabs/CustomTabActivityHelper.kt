/*
 * Binds to the Custom Tabs service of the default browser and keeps the client it receives until
 * unbind or disconnect clears it. ServiceConnection forwards the connect event to
 * onServiceConnected, which stores the client, warms the browser and tells the optional callback.
 * The session getter builds its session lazily from that client, so mayLaunchUrl works only once
 * binding has connected.
 */
package se.tv4.common.customtabs

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsSession

/**
 * Binds to the Custom Tabs service of the default browser, warms it up and hands out the session used to
 * pre-load URLs with [mayLaunchUrl].
 */
class CustomTabActivityHelper : ServiceConnectionCallback {
    private var customTabsSession: CustomTabsSession? = null
    private var client: CustomTabsClient? = null
    private var connection: ServiceConnection? = null
    private var connectionCallback: ConnectionCallback? = null

    /**
     * The first read after a client arrives creates the session; with no client the cached session
     * is cleared, so no session outlives its client.
     */
    val session: CustomTabsSession?
        get() {
            if (client == null) {
                customTabsSession = null
            } else if (customTabsSession == null) {
                customTabsSession = client?.newSession(null)
            }
            return customTabsSession
        }

    fun setConnectionCallback(connectionCallback: ConnectionCallback?) {
        this.connectionCallback = connectionCallback
    }

    fun bindCustomTabsService(activity: Activity) {
        if (client != null) return
        // getPackageName returns null when no browser supports Custom Tabs, and then nothing is
        // bound.
        val packageName = CustomTabsClient.getPackageName(activity, null) ?: return
        connection = ServiceConnection(this)
        CustomTabsClient.bindCustomTabsService(activity, packageName, connection!!)
    }

    fun unbindCustomTabsService(activity: Activity) {
        // All state is cleared even when nothing was bound, so mayLaunchUrl returns false until
        // the next connect.
        connection?.let { activity.unbindService(it) }
        client = null
        customTabsSession = null
        connection = null
    }

    fun mayLaunchUrl(uri: Uri, extras: Bundle?, otherLikelyBundles: List<Bundle>?): Boolean {
        // False also when newSession or the preload itself fails.
        if (client == null) return false
        return session?.mayLaunchUrl(uri, extras, otherLikelyBundles) ?: false
    }

    override fun onServiceConnected(client: CustomTabsClient) {
        this.client = client
        client.warmup(0L)
        connectionCallback?.onCustomTabsConnected()
    }

    override fun onServiceDisconnected() {
        client = null
        customTabsSession = null
        connectionCallback?.onCustomTabsDisconnected()
    }

    /** Told when the Custom Tabs service connects and disconnects. */
    interface ConnectionCallback {
        fun onCustomTabsConnected()

        fun onCustomTabsDisconnected()
    }
}
