package com.npaw.analytics.core.fastdata

/**
 * Interface to pass the FastData response
 * @param fastDataConfig - the fastData config response
 */
fun interface FastDataCallback {
    /**
     * Also called with base() each time a new request starts.
     */
    fun onResponse(fastDataConfig: FastDataConfig)
}
