/*
 * Holds tracking and balancing settings that Gson reads from JSON, where each SerializedName ties
 * a JSON key to a Kotlin property whose name can differ, such as id becoming videoId.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

/**
 * A field typed with a question mark accepts a missing or null JSON value, dynamicRules keeps its
 * string pairs as given, and domainWhitelistRegex holds a plain list of strings.
 */
data class NpawTrackingData(
    @SerializedName("id")    val videoId: String,
    @SerializedName("title") val videoTitle: String,
    @SerializedName("category") val videoCategory: String,
    @SerializedName("isLive") val isLive: Boolean,
    @SerializedName("allowSpecialDelimitersInUrl") val balancerAllowSpecialDelimitersInUrl: Boolean?,
    @SerializedName("domainWhitelistRegex") val balancerDomainWhitelistRegex: List<String>?,
    @SerializedName("profileName") val balancerProfileName: String?,
    @SerializedName("bucketName") val balancerBucketName: String?,
    @SerializedName("channelType") val channelType: String?,
    @SerializedName("balanceManifests") val balanceManifests: Boolean,
    @SerializedName("balanceSubtitles") val balanceSubtitles: Boolean,
    @SerializedName("dynamicRules") val dynamicRules: Map<String, String>?

)
