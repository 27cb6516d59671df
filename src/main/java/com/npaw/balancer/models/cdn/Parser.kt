/*
 * Describes how to classify a CDN response as a cache hit or a cache miss from its headers. It
 * uses optional matchers, and each matcher tests one header either by regex or by membership in a
 * list of values.
 */
package com.npaw.balancer.models.cdn

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import okhttp3.Response

@JsonClass(generateAdapter = true)
data class Parser(
    val cache: Cache
) {

    sealed class StringMatcher {
        abstract fun matches(response: Response): Boolean
    }

    @JsonClass(generateAdapter = true)
    data class RegexMatcher(
        val header: String,
        val pattern: String
    ) : StringMatcher() {
        @Transient
        private val regex = Regex(pattern)

        override fun matches(response: Response): Boolean {
            // A missing header never matches, and the regex only has to match part of the header
            // value.
            return response.header(header)?.let { regex.containsMatchIn(it) } ?: false
        }
    }

    @JsonClass(generateAdapter = true)
    data class ListMatcher(
        val header: String,
        val pattern: List<String>
    ) : StringMatcher() {
        override fun matches(response: Response): Boolean {
            // Only an exact match of the whole header value against a list entry counts.
            return response.header(header)?.let { pattern.contains(it) } ?: false
        }
    }

    @JsonClass(generateAdapter = true)
    class Cache(
        @Json(name = "hit") val hitMatcher: StringMatcher?,
        @Json(name = "miss") val missMatcher: StringMatcher?
    ) {
        enum class Status {
            HIT, MISS, UNKNOWN
        }

        fun status(response: Response): Status {
            val hit = hitMatcher?.matches(response)

            val miss = missMatcher?.matches(response)

            // Without a hit matcher, a failed miss match counts as a hit
            val reversedHit = hit == null && miss == false

            // Without a miss matcher, a failed hit match counts as a miss
            val reversedMiss = miss == null && hit == false

            // Hit wins when both matchers match. For example, with no hit matcher and a miss
            // matcher that fails, the result is HIT, while two failing matchers, or no matchers at
            // all, give UNKNOWN.
            return when {
                hit == true || reversedHit -> Status.HIT
                miss == true || reversedMiss -> Status.MISS
                else -> Status.UNKNOWN
            }
        }
    }
}
