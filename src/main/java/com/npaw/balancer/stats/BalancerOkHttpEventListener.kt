package com.npaw.balancer.stats

import com.npaw.balancer.providers.ProviderFactory
import okhttp3.Call
import okhttp3.EventListener

/** Tells the provider that served a call how many bytes its response body had, once it has been read. */
class BalancerOkHttpEventListener(private val providerFactories: List<ProviderFactory>) : EventListener() {
    class Factory(private val providerFactories: List<ProviderFactory>) : EventListener.Factory {
        override fun create(call: Call): EventListener = BalancerOkHttpEventListener(providerFactories)
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        providerFactories.asSequence().flatMap { it.providers }.any { it.onResponseBodyEnd(call, byteCount) }
    }
}
