package com.npaw.media3.exoplayer

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import com.npaw.NpawPlugin
import okhttp3.OkHttpClient

/**
 * Media3 data sources whose requests go through the plugin's CDN balancer.
 */
@UnstableApi
class Media3ExoPlayerBalancer(private val plugin: NpawPlugin) {

    /** Makes the balancer fetch through [okHttpClient] (its interceptors, cookies, timeouts). */
    fun setCustomOkHttpClient(okHttpClient: OkHttpClient) {
        plugin.balancer.setCustomOkHttpClient(okHttpClient)
    }

    /** A factory of data sources on the balancer's current client. */
    val dataSourceFactory: DataSource.Factory
        get() = OkHttpDataSource.Factory(plugin.balancer.client)
}
