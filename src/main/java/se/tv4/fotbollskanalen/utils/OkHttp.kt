package se.tv4.fotbollskanalen.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.CookieHandler
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient

/**
 * The app's shared OkHttp client, sharing cookies with the web views through the default [CookieHandler].
 */
object OkHttp {
    private const val CACHE_SIZE_BYTES = 10L * 1024 * 1024

    lateinit var okHttpClient: OkHttpClient
        private set

    fun init(context: Context, cookieHandler: CookieHandler) {
        okHttpClient = OkHttpClient.Builder()
            .cookieJar(JavaNetCookieJar(cookieHandler))
            .cache(Cache(context.cacheDir.resolve("okhttp"), CACHE_SIZE_BYTES))
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    fun isConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
