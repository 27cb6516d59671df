package com.npaw.balancer.providers

import com.npaw.balancer.models.api.Settings
import okhttp3.Call

/** Makes and keeps the providers of one kind for the API settings. */
interface ProviderFactory {
    /** Every provider made so far. */
    val providers: Collection<Provider>

    fun getProviders(settings: Settings): List<Provider>

    /** The providers that may serve [call]. */
    fun getAndBindProviders(settings: Settings, call: Call): List<Provider>

    fun onManifestApiSettings(settings: Settings, manifestUrl: String) {}

    fun destroy()
}
