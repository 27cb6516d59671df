package com.npaw.extensions

import com.npaw.balancer.analytics.BalancerPingJsonAdapter
import com.npaw.balancer.models.api.DynamicRulesJsonAdapter
import com.npaw.balancer.models.cdn.parserStringMatcherJsonAdapterFactory
import com.squareup.moshi.Moshi

/**
 * A [Moshi] instance that can be used throughout the SDK.
 */
val MOSHI = Moshi.Builder()
    .add(BalancerPingJsonAdapter())
    .add(DynamicRulesJsonAdapter())
    .add(parserStringMatcherJsonAdapterFactory)
    .build()

/**
 * A non-elegant solution to differentiate between syntactically valid JSON input and invalid input.
 *
 * @param json the JSON string to be parsed.
 */
inline fun <reified T> Moshi.fromJsonOrNull(json: String) : T? {
    return try {
        adapter(T::class.java).fromJson(json)
    } catch (_: Throwable) {
        null
    }
}

/**
 * Simplifies object to JSON representation when using [Any] as type.
 */
inline fun <reified T> Moshi.toJson(data: T) : String {
    // The adapter comes from the reified type argument, not from the runtime class of data.
    return adapter(T::class.java).toJson(data)
}
