package com.npaw.balancer

import com.npaw.balancer.models.api.DynamicRules

/**
 * Options of the CDN balancer, changeable while it runs; the balancer API's `customData.options` can set them
 * too.
 */
class BalancerOptions {
    /** The balancer API profile and the origin bucket the decisions are asked for. */
    var profileName: String? = null
    var bucketName: String? = null
    var videoId: String? = null

    var isLive: Boolean = false
    /** Asks the test API instead of the production one. */
    var isDev: Boolean = false
    /** Base URL of the balancer API, when not the production or test one. */
    var apiUrl: String? = null
    var userAgent: String? = null
    var protocol: String? = null
    var token: String? = null
    var nva: Long? = null
    var nvb: Long? = null
    var authData: Map<String, Any>? = null
    var dynamicRules: DynamicRules? = null

    /** Seconds between two reloads of the API settings; 0 reloads only on a new manifest. */
    var updateTime: Long = 0L
    var forceDecisionCall: Boolean = false
    var signManifestUsingApi: Boolean = false

    var balanceManifests: Boolean = false
    var balanceAudio: Boolean = true
    var balanceSubtitles: Boolean = true
    var allowSpecialDelimitersInUrl: Boolean = false
    var domainWhitelist: List<String>? = null
    var domainWhitelistRegex: List<String>? = null
    var stripPathRegex: String? = null
    var stripPathForDomainRegex: List<String>? = null

    var jwtAuthType: String = "Bearer"
    var jwtToken: String? = null

    var noProbing: Boolean = false
    var probeOnlyOnBanned: Boolean = false
    var chunkExpirationProbingMs: Int = 30000
}
