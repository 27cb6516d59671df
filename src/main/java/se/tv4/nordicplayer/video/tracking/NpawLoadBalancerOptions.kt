/*
 * Collects load-balancer options: boolean flags, domain patterns kept as strings, profile and
 * bucket names, and dynamicRules, which may be null rather than empty.
 */
package se.tv4.nordicplayer.video.tracking

data class NpawLoadBalancerOptions(
    val allowSpecialDelimitersInUrl: Boolean,
    val domainWhitelistRegex: List<String>,
    val profileName: String,
    val bucketName: String,
    val balanceManifests: Boolean,
    val balanceSubtitles: Boolean,
    val dynamicRules: Map<String, String>?
)
